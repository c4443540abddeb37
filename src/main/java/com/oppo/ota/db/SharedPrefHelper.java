/*
 * Creates one wrapper for each preference store when init is first called, and hands them out
 * through getters or by integer type. A single static instance is shared, and getHelper returns
 * null until init has run. clearAll empties every store.
 */
package com.oppo.ota.db;

import android.content.Context;

/**
 * 为了对 shared preference 便于操作
 */

public class SharedPrefHelper {
    private static final String TAG = "SharedPrefHelper";

    private AbstractSharePref mPrefDefault;
    private AbstractSharePref mPrefStatus;
    private AbstractSharePref mPrefCurrentVersion;
    private AbstractSharePref mPrefToVersion;
    private AbstractSharePref mPrefStatusTracker;
    private AbstractSharePref mPrefCompability;

    /**
     * volatile makes the double-checked locking in init publish a fully constructed helper to
     * other threads.
     */
    private volatile static SharedPrefHelper sHelper;

    private SharedPrefHelper(Context context) {
        mPrefDefault = new DefaultSharedPref(context);
        mPrefStatus = new StatusSharedPref(context);
        mPrefCurrentVersion = new CurrentVersionSharedPref(context);
        mPrefToVersion = new ToVersionSharedPref(context);
        mPrefStatusTracker = new OtaStatusTrackerSharedPref(context);
        mPrefCompability = new CompabilityTrackerSharedPref(context);
    }

    /**
     * Only the first call's context is used, and later calls do nothing.
     */
    public static void init(Context context) {
        if (sHelper == null) {
            synchronized (SharedPrefHelper.class) {
                if (sHelper == null) {
                    sHelper = new SharedPrefHelper(context);
                }
            }
        }
    }

    public AbstractSharePref getDefaultSharedPref() {
        return mPrefDefault;
    }

    public AbstractSharePref getStatusSharedPref() {
        return mPrefStatus;
    }

    public AbstractSharePref getCurrentVersionSharedPref() {
        return mPrefCurrentVersion;
    }

    public AbstractSharePref getToVersionSharedPref() {
        return mPrefToVersion;
    }

    public AbstractSharePref getOtaStatusTrackerSharedPref() {
        return mPrefStatusTracker;
    }

    public AbstractSharePref getCompabilityTrackerSharedPref() {
        return mPrefCompability;
    }

    /**
     * Maps types 1 to 5 to their wrappers, and any other value, such as 0 or 6, falls back to the
     * default store. The numbers match what the shown subclasses pass to super, for example
     * StatusSharedPref passes 1 and getSharePrefByType(1) returns it.
     */
    public AbstractSharePref getSharePrefByType(int type) {
        switch (type) {
            case 1:
                return mPrefStatus;
            case 2:
                return mPrefCurrentVersion;
            case 3:
                return mPrefToVersion;
            case 4:
                return mPrefStatusTracker;
            case 5:
                return mPrefCompability;
        }
        return mPrefDefault;
    }

    /**
     * Returns null if init has not been called yet.
     */
    public static SharedPrefHelper getHelper() {
        return sHelper;
    }

    /**
     * Clears all six stores in a fixed order.
     */
    public void clearAll() {
        mPrefDefault.clearAll();
        mPrefStatus.clearAll();
        mPrefCurrentVersion.clearAll();
        mPrefToVersion.clearAll();
        mPrefStatusTracker.clearAll();
        mPrefCompability.clearAll();

    }
}
