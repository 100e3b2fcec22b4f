package com.melleria.base.utils;

import com.mtl.framework.kv.MKV;

/**
 * The SDK's key-value stores: the default one and named ones.
 */
public class KVUtil {

    private static final KVUtil SERVICE = new KVUtil();

    public static KVUtil getKVService() {
        return SERVICE;
    }

    public MKV getDefaultKV() {
        return MKV.defaultMKV();
    }

    public MKV getCustomizeKV(String name) {
        return MKV.mkvWithID(name);
    }
}
