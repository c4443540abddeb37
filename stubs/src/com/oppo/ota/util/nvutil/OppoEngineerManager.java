/* Stand-in for the vendor framework's OppoEngineerManager (engineering NV-RAM / partition
 * reader): nothing is stored here, so both reads answer empty (null). */
package com.oppo.ota.util.nvutil;

public class OppoEngineerManager {

    public static byte[] getCarrierVersionFromNvram() {
        return null;
    }

    public static String getCarrierVersion() {
        return null;
    }
}
