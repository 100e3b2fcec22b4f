/*
 * Builds one property map for each payment step and sends it as an sdk_pay event through
 * ShushuLogHelper, without waiting for a result; the shared instance holds no state.
 */
package com.melleria.sdk.plug.pay;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.melleria.sdk.utils.ShushuLogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports each step of a payment to ShuShu as an "sdk_pay" event.
 */
public class PayReportHelper {

    private static final PayReportHelper INSTANCE = new PayReportHelper();

    public static PayReportHelper getInstance() {
        return INSTANCE;
    }

    public void chargeReport(String step, String leitingNo, String productId, BillingResult billingResult,
                             Map<String, Object> params, String message) {
        // The same report with no error message.
        chargeReport(step, leitingNo, productId, billingResult, params, message, null);
    }

    public void chargeReport(String step, String leitingNo, String productId, BillingResult billingResult,
                             Map<String, Object> params, String message, String errorMessage) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("step", step);
        properties.put("leitingNo", leitingNo);
        properties.put("productId", productId);
        // Without a billing result the billing code and message keys are left out; the other keys
        // are always put, even when their values are null.
        if (billingResult != null) {
            properties.put("billingCode", billingResult.getResponseCode());
            properties.put("billingMessage", billingResult.getDebugMessage());
        }
        properties.put("params", params);
        properties.put("message", message);
        properties.put("errorMessage", errorMessage);
        ShushuLogHelper.getInstance().report("sdk_pay", properties, null);
    }

    /**
     * A click in the no-response dialog.
     */
    public void noResReport(Activity activity, String click, String leitingNo, String productId) {
        // The click label becomes the step; no billing result or params are sent, and the activity
        // is not read.
        chargeReport(click, leitingNo, productId, null, null, "pay no-response dialog");
    }
}
