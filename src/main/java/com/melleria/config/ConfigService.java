/*
 * Loads the SDK settings once at startup into two parsed sections that the rest of the SDK reads
 * through the shared instance. init parses the shipped JSON, deep-merges an optional file over it,
 * then binds the gameInfo and configInfo sections. Both getters return null before init and after
 * an init that fails before binding them.
 */
package com.melleria.config;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melleria.config.entity.GameConfig;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.log.MLog;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads the SDK settings shipped in assets/melleria_sdk_config.json. A deployment may lay a
 * settings file of its own over them, named by the system property melleria.sdk.config: its
 * values replace the shipped ones key by key.
 */
public class ConfigService {

    public static final String ASSET = "melleria_sdk_config.json";
    public static final String OVERRIDE_PROPERTY = "melleria.sdk.config";

    private static final ConfigService SERVICE = new ConfigService();

    private GameConfig mGameInfo;
    private IConfig mConfigInfo;

    public static ConfigService getService() {
        return SERVICE;
    }

    public void init(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET), StandardCharsets.UTF_8)) {
            JsonObject settings = JsonParser.parseReader(reader).getAsJsonObject();
            // The override file is opened only when the property is set; if it is missing or not a
            // JSON object, the whole init fails and neither section is bound, even though the
            // asset was read.
            String override = System.getProperty(OVERRIDE_PROPERTY);
            if (override != null) {
                try (Reader overReader = new InputStreamReader(new FileInputStream(override), StandardCharsets.UTF_8)) {
                    merge(settings, JsonParser.parseReader(overReader).getAsJsonObject());
                }
            }
            // A missing section gives a null JsonElement, and Gson returns null for it, so that
            // getter yields null.
            mGameInfo = GsonUtil.gson().fromJson(settings.get("gameInfo"), GameConfig.class);
            mConfigInfo = GsonUtil.gson().fromJson(settings.get("configInfo"), IConfig.class);
        } catch (Exception e) {
            // A failure is only logged; callers must cope with null sections.
            MLog.e("ConfigService | settings not read", e);
        }
    }

    /**
     * Objects merge key by key; any other value, arrays and JSON null included, replaces the base
     * value whole. E.g. base {"a":{"x":1,"y":2}} with over {"a":{"y":3},"b":[1]} gives
     * {"a":{"x":1,"y":3},"b":[1]}.
     */
    private static void merge(JsonObject base, JsonObject over) {
        for (Map.Entry<String, JsonElement> entry : over.entrySet()) {
            JsonElement old = base.get(entry.getKey());
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                base.add(entry.getKey(), entry.getValue());
            }
        }
    }

    public GameConfig getGameInfo() {
        return mGameInfo;
    }

    public IConfig getConfigInfo() {
        return mConfigInfo;
    }
}
