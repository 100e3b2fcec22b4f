package com.melleria.base.constant;

/**
 * Keys of the servers' answers.
 */
public class BaseConstant {

    public static final String HTTP_RESULT_KEY_STATUS = "status";
}
