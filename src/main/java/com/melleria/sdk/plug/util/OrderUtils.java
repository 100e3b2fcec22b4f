/*
 * Decrypts an order id and returns the part before the first "%"; if the input is blank, or
 * decryption yields blank text or no "%", it returns the input unchanged.
 */
package com.melleria.sdk.plug.util;

import com.melleria.base.utils.DesUtil;
import com.melleria.base.utils.PreCheck;

/**
 * Describe:订单号相关的工具类，主要用于订单号的解密
 */
public class OrderUtils {

    /**
     * 获取解密后的订单号，
     * 解密后的格式为：订单号%其他信息
     * 进行分割，%前面的订单号是订单号，解密结果为空或者格式错误，直接返回原始的订单号
     */
    public static String getDecryptedOrderId(String orderId) {
        if (PreCheck.isAnyBlankOrNull(orderId)) {
            return orderId;
        }

        String decrypt = DesUtil.decrypt(orderId);
        if (PreCheck.isAnyBlank(decrypt) || !decrypt.contains("%")) {
            return orderId;
        }

        // Example: decrypted text "A1%x%y" gives "A1"; text starting with "%" gives an empty
        // string.
        return decrypt.substring(0, decrypt.indexOf("%"));
    }
}
