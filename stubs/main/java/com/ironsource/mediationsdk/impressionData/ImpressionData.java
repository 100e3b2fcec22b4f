package com.ironsource.mediationsdk.impressionData;

import org.json.JSONObject;

/**
 * Stand-in for IronSource's impression data (the SDK is not served): the values of one shown ad,
 * read from its JSON as IronSource names them.
 */
public class ImpressionData {

    private final JSONObject mAllData;

    public ImpressionData(JSONObject allData) {
        mAllData = allData;
    }

    public JSONObject getAllData() {
        return mAllData;
    }

    /**
     * The impression's revenue in USD, or null when the data holds none.
     */
    public Double getRevenue() {
        return mAllData.has("revenue") ? mAllData.optDouble("revenue") : null;
    }

    public String getAdNetwork() {
        return mAllData.optString("adNetwork", null);
    }

    public String getAdUnit() {
        return mAllData.optString("adUnit", null);
    }

    public String getInstanceName() {
        return mAllData.optString("instanceName", null);
    }

    @Override
    public String toString() {
        return mAllData.toString();
    }
}
