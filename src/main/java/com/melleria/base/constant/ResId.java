package com.melleria.base.constant;

/**
 * Names of the Android resources the SDK looks up with ResUtil.
 */
public class ResId {

    public static class string {
        public static final String lt_wait_order_msg = "lt_wait_order_msg";
        public static final String lt_wait_no_finish_order_msg = "lt_wait_no_finish_order_msg";
    }
}
