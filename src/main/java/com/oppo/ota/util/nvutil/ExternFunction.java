/*
 * Reads a carrier version string either from an NV-backed source or from a partition source
 * through OppoEngineerManager, and caches valid eight-character binary codes in the default shared
 * preferences. Constructing an instance writes the cached values straight away, and
 * storeCarrierToSp is a static way to trigger that. getNvCarrier and getPartCarrier read back the
 * keys "nv_carrier" and "part_carrier". The Context parameters are accepted but never used by this
 * code.
 */
package com.oppo.ota.util.nvutil;

import android.content.Context;
import android.text.TextUtils;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class ExternFunction {
    /**
     * A value is stored only if it is exactly eight characters of 0 or 1 after truncation. For
     * example, "1011001011" is cut to "10110010" and matches, while "1011" fails.
     */
    private static final String PATTERN_CODE = "[0-1]{8}";
    public static final int NV_CARRIER_CTRL = 0;
    public static final int PART_CARRIER_CTRL = 1;
    public static final int ALL_CARRIER_CTRL = 2;

    public static final byte NOT_TEST_NV_FLAG   = 0;
    public static final byte TEST_PASS_NV_FLAG  = 1;
    public static final byte TEST_FAIL_NV_FLAG  = 2;
    public static final int  ENG_RESULT_LENGTH  = 128;
    private static final String TAG = "ExternFunction";
    /**
     * Returns null for an unrecognised type, or when the chosen source yields nothing.
     */
    public String getCarrierVersion(int type){
        OppoLog.d(TAG, "getCarrierVersion");
        String carrier = null;
        switch (type) {
            case NV_CARRIER_CTRL: {
                OppoLog.d(TAG, "getCarrierVersion in NV_CARRIER_CTRL");
                byte[] data = OppoEngineerManager.getCarrierVersionFromNvram();
                OppoLog.d(TAG, "OppoEngineerManager NV_CARRIER_CTRL = "+data);
                if(data != null) {
                    // Every byte is decoded as UTF-8 with no trimming, so any trailing zero bytes
                    // stay in the string as characters.
                    carrier = new String(data, StandardCharsets.UTF_8);
                }
                break;
            }
            case PART_CARRIER_CTRL:{
                OppoLog.d(TAG, "getCarrierVersion in PART_CARRIER_CTRL");
                carrier = OppoEngineerManager.getCarrierVersion();
                OppoLog.d(TAG, "OppoEngineerManager PART_CARRIER_CTRL = "+carrier);
                break;
            }
            case ALL_CARRIER_CTRL:
                OppoLog.d(TAG, "getCarrierVersion in ALL_CARRIER_CTRL");
                byte[] data = OppoEngineerManager.getCarrierVersionFromNvram();
                if(data != null) {
                    carrier = new String(data, StandardCharsets.UTF_8);
                }
                // The NV value is kept only if it starts with '0' or '1'. A null or empty NV
                // value, or one starting with any other character, falls back to the partition
                // value.
                if (null == carrier || (!carrier.startsWith("0") && !carrier.startsWith("1"))) {
                    OppoLog.d(TAG, "CarrierVersion from nv is invalid, read from Partition");
                    carrier = OppoEngineerManager.getCarrierVersion();
                }
                break;
        }

        return carrier;
    }
    /**
     * The constructor exists for its side effect of writing preferences.
     */
    public ExternFunction(Context context){
        storeCarrier();
    }
    public static void storeCarrierToSp(Context context){
       new ExternFunction(context);
    }
    /**
     * Returns whatever was last written under this key, which may be stale or absent if no valid
     * code was ever stored.
     */
    public static String getNvCarrier(Context context){
        AbstractSharePref sharedPrefHandle = SharedPrefHelper.getHelper().getDefaultSharedPref();
        return sharedPrefHandle.readString("nv_carrier");
    }
    public static String getPartCarrier(Context context){
        AbstractSharePref sharedPrefHandle = SharedPrefHelper.getHelper().getDefaultSharedPref();
        return sharedPrefHandle.readString("part_carrier");
    }
    private void storeCarrier(){
        // The NV value comes from CommonUtil.getNvId, not from getCarrierVersion(NV_CARRIER_CTRL).
        String carrierNV = CommonUtil.getNvId();
        String carrierPart = getCarrierVersion(PART_CARRIER_CTRL);
        AbstractSharePref sharedPrefHandle = SharedPrefHelper.getHelper().getDefaultSharedPref();
        if (!TextUtils.isEmpty(carrierNV)) {
            // Math.min keeps substring from throwing on short strings. A short value then fails
            // the pattern, and the previously stored preference is left untouched.
            int len = Math.min(carrierNV.length(), 8);
            carrierNV = carrierNV.substring(0, len);
            if(Pattern.matches(PATTERN_CODE,carrierNV) ){
                sharedPrefHandle.writePref("nv_carrier", carrierNV);
            }
        }
        if (!TextUtils.isEmpty(carrierPart)) {
            int len = Math.min(carrierPart.length(), 8);
            carrierPart = carrierPart.substring(0, len);
            if(Pattern.matches(PATTERN_CODE,carrierPart) ){
                sharedPrefHandle.writePref("part_carrier", carrierPart);
            }
        }
    }
}
