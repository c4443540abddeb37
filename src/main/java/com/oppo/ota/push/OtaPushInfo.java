/*
 * Holds the fields of one OTA push message read from its JSON, for OtaPushHelper to check and act
 * on. The JSON constructor uses opt lookups, so missing keys become empty strings, 0 for the
 * random time, or null arrays instead of errors. build(JSONObject) wraps that constructor and
 * falls back to the no-argument defaults if a JSONException is thrown, and toString serves debug
 * logging.
 */
package com.oppo.ota.push;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaPushInfo {

    private static final String TAG = "OtaPushInfo";

    private String mActionType;
    private String mImeiLimit;
    private String mOperatorsLimit;
    private String mExpectVersion;
    private JSONArray mProductNames;
    private JSONArray mOperators;
    /**
     * Hours over which the action alarm is randomly delayed: 2 in the default instance, 0 when the
     * JSON key is missing or not numeric.
     */
    private int mRandomTime;

    public OtaPushInfo() {
        this.mActionType = "";
        this.mImeiLimit = "";
        this.mOperatorsLimit = "";
        this.mExpectVersion = "";
        this.mProductNames = null;
        this.mOperators = null;
        this.mRandomTime = 2;
    }

    /**
     * mProductNames and mOperators become null when their key is missing or holds no array.
     */
    public OtaPushInfo(JSONObject jsonObject) throws JSONException {
        this.mActionType = jsonObject.optString(OtaPushConstant.PUSH_ACTION);
        this.mImeiLimit = jsonObject.optString(OtaPushConstant.IMEI_LIMIT);
        this.mExpectVersion = jsonObject.optString(OtaPushConstant.EXPECT_VERSION);
        this.mRandomTime = jsonObject.optInt(OtaPushConstant.RANDOM_TIME);
        this.mOperatorsLimit = jsonObject.optString(OtaPushConstant.OPERATORS_LIMIT_TYPE);
        this.mProductNames = jsonObject.optJSONArray(OtaPushConstant.PRODUCT_NAME);
        this.mOperators = jsonObject.optJSONArray(OtaPushConstant.OPERATORS);
    }

    public static OtaPushInfo build() {
        return new OtaPushInfo();
    }

    /**
     * A JSONException yields the default instance, whose empty expected version then fails
     * OtaPushHelper's version check.
     */
    public static OtaPushInfo build(JSONObject jsonObject) {
        OtaPushInfo info = null;
        try {
            info = new OtaPushInfo(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            info = OtaPushInfo.build();
        }

        return info;
    }


    public String getActionType() {
        return mActionType;
    }

    public String getImeiLimit() {
        return mImeiLimit;
    }

    public String getOperatorsLimit() {
        return mOperatorsLimit;
    }

    public String getExpectVersion() {
        return mExpectVersion;
    }

    public JSONArray getProductNames() {
        return mProductNames;
    }

    public JSONArray getOperators() {
        return mOperators;
    }

    public int getRandomTime() {
        return mRandomTime;
    }


    @Override
    public String toString() {
        // Null arrays print as an empty string instead of null.
        JSONArray mProductNamesLocal = mProductNames != null ? mProductNames : null;
        JSONArray mOperatorsLocal = mOperators != null ? mOperators : null;
        String productNames = "";
        String operators = "";
        if (null != mProductNamesLocal) {
            productNames = mProductNamesLocal.toString();
        }
        if (null != mOperatorsLocal) {
            operators = mOperatorsLocal.toString();
        }
        return "OtaPushInfo{" +
                "mActionType='" + mActionType + '\'' +
                ", mImeiLimit='" + mImeiLimit + '\'' +
                ", mOperatorsLimit='" + mOperatorsLimit + '\'' +
                ", mExpectVersions='" + mExpectVersion + '\'' +
                ", mProductNames=" + productNames +
                ", mOperators=" + operators +
                ", mRandomTime=" + mRandomTime +
                '}';
    }
}
