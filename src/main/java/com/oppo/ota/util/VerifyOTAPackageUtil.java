/*
 * Checks an update package's header lines, each a key=value string, against this device and
 * returns 0 on a pass or a negative code; getVerifyReasonString turns a code into a "number#label"
 * string. verifyVABPackage runs its checks in a fixed order and returns at the first failure.
 * First it requires a parsable header with ota-type (-100). A line allow_downgrade=yes then passes
 * the package without the later checks. After that come a version-prefix match (-110), an optional
 * carrier NV match (-108) and a check that the number version is not lower (-109). Any other
 * exception gives -102.
 */
package com.oppo.ota.util;

import android.content.Context;
import android.text.TextUtils;

import com.oppo.ota.abupdate.ABUpdateUtils;
import com.oppo.ota.util.nvutil.ExternFunction;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerifyOTAPackageUtil {
    private static final String TAG = "VerifyOTAPackageUtil";

    public static int verifyVABPackage(Context activity, List<String> mHeaderKeyValuePairs) {

        int result = 0;
        try {
            // A null map means the header lines could not be turned into key/value pairs, and the
            // package is rejected as not installable.
            Map<String, String> parses = ABUpdateUtils.list2Map(mHeaderKeyValuePairs);
            if (parses == null) {
                result = -100;
                return result;
            }

            if (!parses.containsKey("ota-type")) {
                result = -100;
                return result;
            }

            //verify downgrade package
            boolean allowDowngrade = false;
            // This check matches whole raw lines, ignoring case, rather than reading the parsed
            // map; a match returns 0 at once and skips every later check.
            Iterator<String> downgradeIt = mHeaderKeyValuePairs.iterator();
            while (downgradeIt.hasNext()) {
                if (downgradeIt.next().equalsIgnoreCase("allow_downgrade=yes")) {
                    OppoLog.d(TAG, "allow_downgrade canJumpVerify");
                    allowDowngrade = true;
                }
            }
            if (allowDowngrade) {
                return result;
            }
            // ver is null when the header has no ota_version, and the prefix and number version
            // then stay empty.
            String ver = parses.get("ota_version");
            String local_ver = "";


                /*verify prefix*/
                String ver_prefix ="";
                String local_ver_prefix ="";
                try {
                    // The prefix is the text before the first underscore; a version without an
                    // underscore gives "". Both prefixes being empty counts as a match, and the
                    // comparison ignores case.
                    if (ver != null && ver.contains("_")) {
                        ver_prefix = ver.split("_")[0];
                    }

                    local_ver = CommonUtil.getOtaVersionDefault();
                    if (local_ver != null && local_ver.contains("_")) {
                        local_ver_prefix = local_ver.split("_")[0];
                    }
                    if (!local_ver_prefix.equalsIgnoreCase(ver_prefix)) {
                        result = -110;
                        OppoLog.e(TAG, "number version not match "
                            + "devicePrefix = " + local_ver_prefix + " ,packagePrefix = " + ver_prefix);
                        return result;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    OppoLog.e(TAG, "Exception in parse prefix " + e2.getMessage());
                    result = -110;
                    return result;
                }

                try {
                    boolean doVerifyNV = false;
                    // The NV check runs only when some raw line starts with "oplus_hex_nv_id=".
                    // Its value is then read from the map, and a missing value becomes "".
                    Iterator it = mHeaderKeyValuePairs.iterator();

                    while (it.hasNext()) {
                        String item = (String) it.next();

                        if (item.startsWith("oplus_hex_nv_id=")) {
                            doVerifyNV = true;
                        }
                    }

                    if (doVerifyNV) {
                        String nv = parses.get("oplus_hex_nv_id");
                        if (nv == null) {
                            nv = "";
                        }
                        // The device's carrier value is converted by getHexString before a
                        // case-insensitive compare, so a device value that is not exactly eight
                        // characters becomes "" and matches only an empty package value.
                        String carrierPrivilege = ExternFunction.getNvCarrier(activity);
                        carrierPrivilege = getHexString(carrierPrivilege);
                        if (!carrierPrivilege.equalsIgnoreCase(nv)) {
                            OppoLog.e(TAG, "NV not match deviceNv = " + carrierPrivilege + " ,packageNv = "
                                    + nv);
                            result = -108;
                            return result;
                        }
                    } else {
                        OppoLog.d(TAG, "do not oplus_hex_nv_id");
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                    OppoLog.e(TAG, "Exception in parse oplus_hex_nv_id " + e2.getMessage());
                    result = -108;
                    return result;
                }


                String ver_number = "";
                String local_ver_number = "";
                try {
                    // The number version is the third underscore-separated field, taken only when
                    // there are exactly four fields; otherwise it stays "".
                    if (ver != null && ver.contains("_")) {
                        String[] splits = ver.split("_");
                        if (splits.length == 4) {
                            ver_number = splits[2];
                        }
                    }

                    local_ver = CommonUtil.getOtaVersionDefault();
                    if (local_ver != null && local_ver.contains("_")) {
                        String[] splits = local_ver.split("_");
                        if (splits.length == 4) {
                        	local_ver_number = splits[2];
                        }
                    }

                    // The version floor is skipped only when ota-downgrade is exactly "yes"; this
                    // compare is case-sensitive, unlike the allow_downgrade line check.
                    if(!"yes".equals(parses.get("ota-downgrade"))) {
                    	// compareTo compares the strings character by character, not as numbers.
                    	// For example, a package "0100" against a device "0099" differs first at
                    	// '1' versus '0' and passes, while an empty package number against a
                    	// non-empty device number fails with -109.
                    	if (ver_number.compareTo(local_ver_number) < 0) {
                        	OppoLog.e(TAG, "number version not match "
                                + "deviceNumberVersion = " + local_ver_number + " ,packageNumberVersion = " + ver_number);
                        	result = -109;
                        	return result;
                    	}
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                    OppoLog.e(TAG, "Exception in parse number_version " + e2.getMessage());
                    result = -109;
                    return result;
                }
        } catch (Exception e) {
            e.printStackTrace();
            OppoLog.e(TAG, "Exception in verify package");
            result = -102;
        }
        return result;
    }

    /**
     * Reads an exactly eight-character string of digits as base-2 bits, most significant first,
     * and returns the value as lowercase hex without leading zeros; for example, "00001010" gives
     * 8 + 2 = 10, which becomes "a". Null, empty or any other length returns "". A non-digit
     * character throws NumberFormatException, which the caller turns into -108.
     */
    private static String getHexString(String source) {
        String result = "";
        if (TextUtils.isEmpty(source) || source.length() != 8) {
            return result;
        }

        int hexNum = 0;
        for (int i = source.length() - 1, j = 0; i >= 0; i--,j++) {
            hexNum += (Integer.parseInt(source.charAt(i)+"")) * Math.pow(2.0, j);
        }

        result = Integer.toHexString(hexNum);

        return result;
    }

    /**
     * Maps each result code to a "number#label" string; any code not listed, including positive
     * ones, falls to "-14#verify_failed".
     */
    public static String getVerifyReasonString(int result) {
        String note;
        switch (result) {
            case 0: {
                note = "1#success";
                break;
            }
            case -103: {
                note = "-8#file_not_exist";
                break;
            }
            case -102: {
                note = "-7#read_exception";
                break;
            }
            case -100: {
                note = "-6#not_install_package";
                break;
            }
            case -107: {
                note = "-10#not_match_product_name";
                break;
            }
            case -106: {
                note = "-9#not_match_google_patch";
                break;
            }
            case -109: {
                note = "-12#not_match_number_version";
                break;
            }
            case -108: {
                note = "-11#not_match_nv";
                break;
            }
            case -110: {
                note = "-13#not_match_prefix";
                break;
            }
            default: {
                note = "-14#verify_failed";
                break;
            }
        }

        return note;
    }

}
