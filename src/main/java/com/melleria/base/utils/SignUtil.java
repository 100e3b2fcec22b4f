/*
 * Builds the login and order signs; each public method fixes which values are signed and in what
 * order, and sign does the joining and hashing.
 */
package com.melleria.base.utils;

/**
 * Request signs: the lowercase MD5 of the signed values in order, followed by the key.
 */
public class SignUtil {

    public static String getLoginAuthSign(String key, String area, String channelNo, String game, String secret, String token) {
        return sign(key, area, channelNo, game, secret, token);
    }

    public static String getOrderSign(String key, String money, String channelNo, String currency, String game, String gameArea,
                                      String gameOrderNo, String notifyUrl, String productId, String roleId, String userId,
                                      String token) {
        return sign(key, money, channelNo, currency, game, gameArea, gameOrderNo, notifyUrl, productId, roleId, userId, token);
    }

    /**
     * A null value counts as empty text, so null and "" sign alike; e.g. values "a", null, "b"
     * with key "k" hash the text "abk".
     */
    private static String sign(String key, String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            // No separator is added, so ("ab","c") and ("a","bc") give the same sign; the server
            // must join the same way.
            text.append(StringUtil.getString(value));
        }
        return MD5Util.getMd5(text.append(key).toString());
    }
}
