/* Stand-in for the vendor compat library's LockPatternUtilsNative: a wrapper around the
 * framework's hidden com.android.internal.widget.LockPatternUtils for the given context. */
package com.heytap.compat.internal.widget;

import android.content.Context;

import com.android.internal.widget.LockPatternUtils;

public class LockPatternUtilsNative {
    private final LockPatternUtils mLockPatternUtils;

    public LockPatternUtilsNative(Context context) {
        mLockPatternUtils = new LockPatternUtils(context);
    }
}
