/*
 * Serves the SDK's localized texts and language state to other plugs. Packs are read from the
 * assets on first use through pack and loadPack and cached per requested language, so getText,
 * getErrorCodeString and getCurrentVersion all share that cache. The language choice and the
 * first-privacy values live in the one key-value store that kv returns. mContext comes from
 * initOnApplication, so that must run before any call that reads assets or the system language.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.utils.LanguageUtil;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.kv.MKV;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's texts. Language packs ship as assets/language/&lt;code&gt;.json ({"version", "texts",
 * "errorCodes"}); a language without a pack reads the English one. The current language is the
 * one last chosen, else the system's.
 */
@APlug
public class LocalizationPlugin extends Plug {

    /**
     * Asset folder of the packs; a file fr.json here gives the code fr.
     */
    private static final String PACK_DIR = "language";
    private static final String DEFAULT_LANGUAGE = "en";

    private Context mContext;
    /**
     * Parsed packs keyed by the requested code, not by the file that was read; only the
     * synchronized pack touches it.
     */
    private final Map<String, JsonObject> mPacks = new HashMap<>();

    @Override
    public void initOnApplication(Application application) {
        mContext = application;
    }

    @APlugFunc
    public void switchLanguage(Context context, String language, SingleCall<String> callback) {
        // Only stores the code, which getLastTimeLanguageCode reads back; the callback then gets
        // the same code.
        kv().putString("last_language_code", language);
        if (callback != null) {
            callback.call(language);
        }
    }

    /**
     * Hands the callback the JSON list of the languages that have a pack.
     */
    @APlugFunc
    public void getLanguageCodeList(SingleCall<String> callback) {
        List<String> codes = new ArrayList<>();
        try {
            // Each file name with .json removed becomes a code; any failure while listing is
            // logged, and the callback still gets what was collected, possibly [].
            for (String file : mContext.getAssets().list(PACK_DIR)) {
                codes.add(file.replace(".json", ""));
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        callback.call(GsonUtil.toJson(codes));
    }

    @APlugFunc
    public String getSystemLanguage() {
        return LanguageUtil.getSdkSysLanguageCode(mContext);
    }

    @APlugFunc
    public String getLastTimeLanguageCode() {
        return kv().getString("last_language_code", "");
    }

    @APlugFunc
    public String getCurrentLanguage() {
        return LanguageUtil.getLanguageCode(mContext);
    }

    /**
     * The version of that language's pack; a blank language means the current one.
     */
    @APlugFunc
    public String getCurrentVersion(String language) {
        // The pack may be the English one, so a language without its own pack reports the English
        // version.
        return pack(PreCheck.isAnyBlank(language) ? getCurrentLanguage() : language).get("version").getAsString();
    }

    @APlugFunc
    public String getText(String key) {
        return text("texts", key);
    }

    /**
     * The text for a server status, e.g. "10003", or "" when the pack has none.
     */
    @APlugFunc
    public String getErrorCodeString(String status) {
        return text("errorCodes", status);
    }

    @APlugFunc
    public String getFirstPrivacyLanguageCode() {
        return kv().getString("first_privacy_language_code", "");
    }

    @APlugFunc
    public void setFirstPrivacyLanguageCode(String languageCode) {
        kv().putString("first_privacy_language_code", languageCode);
    }

    @APlugFunc
    public String getFirstPrivacyLanguageVersion() {
        return kv().getString("first_privacy_language_version", "");
    }

    @APlugFunc
    public void setFirstPrivacyLanguageVersion(String languageVersion) {
        kv().putString("first_privacy_language_version", languageVersion);
    }

    @APlugFunc
    public String getFirstPrivacyInfo() {
        return kv().getString("first_privacy_info", "");
    }

    @APlugFunc
    public void setFirstPrivacyInfo(String privacyInfoJson) {
        kv().putString("first_privacy_info", privacyInfoJson);
    }

    private String text(String group, String key) {
        JsonObject texts = pack(getCurrentLanguage()).getAsJsonObject(group);
        // A key absent from the group gives "" rather than null.
        return texts.has(key) ? texts.get(key).getAsString() : "";
    }

    /**
     * The pack a language reads, loaded once: its own, else the English one.
     */
    private synchronized JsonObject pack(String language) {
        // computeIfAbsent loads a language once and keeps it; if loadPack throws, nothing is
        // cached and the next call tries again. Example: "de" with no de.json reads en.json and
        // caches it under "de".
        return mPacks.computeIfAbsent(language, this::loadPack);
    }

    private JsonObject loadPack(String language) {
        // Tries the requested code, then English; for "en" itself the same file is tried twice.
        for (String code : new String[]{language, DEFAULT_LANGUAGE}) {
            // try-with-resources closes the asset stream whether parsing works or fails; a missing
            // file or bad JSON falls through to the next code.
            try (Reader reader = new InputStreamReader(mContext.getAssets().open(PACK_DIR + "/" + code + ".json"), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                MLog.d("LocalizationPlugin | no pack for " + code);
            }
        }
        // Reached only when neither the requested pack nor the English one could be read.
        throw new IllegalStateException("no language pack");
    }

    private static MKV kv() {
        return KVUtil.getKVService().getCustomizeKV("oversea_localization_file");
    }
}
