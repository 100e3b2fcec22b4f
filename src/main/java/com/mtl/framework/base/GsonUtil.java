/*
 * Wraps one shared Gson instance for writing and parsing JSON, turning any parse exception into a
 * logged null result.
 */
package com.mtl.framework.base;

import com.google.gson.Gson;
import com.mtl.framework.log.MLog;

import java.lang.reflect.Type;

/**
 * One shared Gson. fromJson gives null for text that is not JSON of the asked type.
 */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            MLog.e("GsonUtil | fromJson " + json, e);
            return null;
        }
    }

    /**
     * This overload serves generic targets, such as a TypeToken's type for a list of beans, with
     * the same null-on-failure rule.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            MLog.e("GsonUtil | fromJson " + json, e);
            return null;
        }
    }
}
