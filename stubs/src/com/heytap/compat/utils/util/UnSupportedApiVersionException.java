/* Stand-in for the vendor compat library's UnSupportedApiVersionException: thrown when a compat
 * wrapper has no implementation for the running Android version. */
package com.heytap.compat.utils.util;

public class UnSupportedApiVersionException extends Exception {

    public UnSupportedApiVersionException() {
        super("Unsupported API version " + android.os.Build.VERSION.SDK_INT);
    }
}
