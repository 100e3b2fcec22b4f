/*
 * Builds MD5 digests used as cookies and signatures from a user's name combined with a device
 * code, server code, token or verification code. Most methods wrap the fields as "(a%b%...)" and
 * append the current date, so the same input gives a new digest when the date changes. Those
 * methods swallow any exception and return an empty string. createPayCookie instead joins its
 * fields with no separators and a value from AesUtil.G3(), and has no exception handling.
 */
package com.melleria.sdk.utils;

import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.DateUtil;
import com.melleria.base.utils.MD5Util;

import java.util.Date;

/**
 * cookie 处理工具
 *
 */

public class CookieUtil {


    /**
     * The fields are joined directly, so moving characters between userName and servercode can
     * produce the same digest.
     */
    public static String createPayCookie(String userName, String servercode, String token) {
        return MD5Util.getMd5(userName + servercode + token + AesUtil.G3());
    }

    /**
     * md5(concat("(",loginName,"%",clientInfo.usingMobileDeviceCode,"%",date,")"))
     *
     * @param loginName           用户名
     * @param usingMobileDeviceCode 设备码
     */
    public static String encryptMobileCookie(String loginName, String usingMobileDeviceCode) {
        String encryptStr = "";
        try {
            // For example, loginName "a" and device code "d1" hash "(a%d1%<compact date>)". A null
            // argument is appended as the text "null".
            encryptStr = MD5Util.getMd5(
                    new StringBuffer("(")
                            .append(loginName)
                            .append("%")
                            .append(usingMobileDeviceCode)
                            .append("%")
                            .append(DateUtil.getDateStrCompact(new Date()))
                            .append(")")
                            .toString());
        } catch (Exception e) {
        }
        return encryptStr;
    }

    /**
     * md5(concat("(",loginName,"%",clientInfo.usingMobileDeviceCode,"%",verCode,"%",date,")"))
     */
    public static String encryptMobileCookie(String loginName, String usingMobileDeviceCode, String verCode) {
        String encryptStr = "";
        try {
            // The same layout as the two-argument form, with verCode inserted before the date.
            encryptStr = MD5Util.getMd5(
                    new StringBuffer("(")
                            .append(loginName)
                            .append("%")
                            .append(usingMobileDeviceCode)
                            .append("%")
                            .append(verCode)
                            .append("%")
                            .append(DateUtil.getDateStrCompact(new Date()))
                            .append(")")
                            .toString());
        } catch (Exception e) {
        }
        return encryptStr;
    }

    /**
     * md5(concat("(",loginName,"%",clientInfo.usingMobileDeviceCode,"%",date,")")) md5处理
     */
    public static String encryptMsg(String loginName, String usingMobileDeviceCode) {
        String encryptStr = "";
        try {
            // Builds exactly the same string as the two-argument encryptMobileCookie, so both
            // return the same digest for the same inputs on the same date.
            encryptStr = MD5Util.getMd5(new StringBuffer("(")
                    .append(loginName)
                    .append("%")
                    .append(usingMobileDeviceCode)
                    .append("%")
                    .append(DateUtil.getDateStrCompact(new Date()))
                    .append(")")
                    .toString());
        } catch (Exception e) {
        }
        return encryptStr;
    }

    /**
     * md5(concat("(",loginName,"%",clientInfo.usingMobileDeviceCode,"%",date,")"))
     */
    public static String encryptMsgMd5(String loginName, String usingMobileDeviceCode){
        String encryptStr = "";
        try {
            // Also identical to encryptMsg and the two-argument encryptMobileCookie.
            encryptStr = MD5Util.getMd5(
                    new StringBuffer("(")
                            .append(loginName)
                            .append("%")
                            .append(usingMobileDeviceCode)
                            .append("%")
                            .append(DateUtil.getDateStrCompact(new Date()))
                            .append(")")
                            .toString());
        } catch (Exception e) {
        }
        return encryptStr;
    }

    /**
     * No date is included, so this digest stays the same for the same name, server code and token.
     */
    public static String encryptLoginCookie(String loginName,String servercode,String token) {
        String encryptStr = "";
        try {
            encryptStr = MD5Util.getMd5(
                    new StringBuffer("(")
                            .append(loginName)
                            .append("%")
                            .append(servercode)
                            .append("%")
                            .append(token)
                            .append(")")
                            .toString());
        } catch (Exception e) {
        }
        return encryptStr;
    }


}
