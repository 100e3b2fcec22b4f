package com.melleria.base.utils;

import com.mtl.framework.base.GsonUtil;

import java.util.Map;

/**
 * JSON objects read as maps.
 */
public class MapUtil {

    private static final MapUtil INSTANCE = new MapUtil();

    public static MapUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The JSON object as a map, or null when the text is not one.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMapParams(String json) {
        return GsonUtil.fromJson(json, Map.class);
    }
}
