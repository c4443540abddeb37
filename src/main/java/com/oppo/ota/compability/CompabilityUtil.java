/*
 * Schedules a recurring compatibility search and keeps a stored list of incompatible apps in step
 * with what is installed. checkCompabilitySearchAlarm reads the saved absolute trigger time and
 * passes a delay to setCompabilitySearchAlarm. That method either starts the search service at
 * once, or sets an exact alarm and saves the new absolute time. getCompabilitySearchDiTrigerTime
 * supplies the jittered cycle length through getRandomNum. hasCompabilityList and
 * getIncompatibleAppList parse separator-joined entries from the same preferences store and
 * compare them with the PckInfo built for installed packages.
 */
package com.oppo.ota.compability;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.ArraySet;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CompabilityUtil {
    private static final String TAG = "CompabilityUtil";

    /**
     * Re-arms the search alarm from the saved trigger time, capping the wait at one freshly
     * computed cycle.
     */
    public static void checkCompabilitySearchAlarm(Context ctx) {
        long triggerTime =
                SharedPrefHelper.getHelper()
                        .getCompabilityTrackerSharedPref()
                        .readLong("compability_search_trigger_time");
        // A saved time of zero is treated as no saved time, so a full new cycle is scheduled.
        if (triggerTime == 0) {
            // 保护机制
            OppoLog.w(TAG, "triggerTime == 0 ,need reset");
            setCompabilitySearchAlarm(ctx, getCompabilitySearchDiTrigerTime(ctx));
        } else {
            // The remaining wait is the saved time minus now. If the saved time has passed, this
            // is negative and setCompabilitySearchAlarm starts the search at once. Example: saved
            // time 2 h ahead and new cycle 20 h gives an alarm in 2 h.
            setCompabilitySearchAlarm(
                    ctx,
                    Math.min(
                            triggerTime - System.currentTimeMillis(),
                            getCompabilitySearchDiTrigerTime(ctx)));
        }
    }

    /**
     * triggerTime is a delay in milliseconds from now, not an absolute time.
     */
    public static void setCompabilitySearchAlarm(Context ctx, long triggerTime) {
        if (CommonUtil.isExp() || !CommonUtil.isAndroidVersionUpdate(ctx)) {
            OppoLog.d(TAG, "no need setCompabilitySearchAlarm!");
            return;
        }
        OppoLog.d(TAG, "setCompabilitySearchAlarm---triggerTime: " + triggerTime);
        Intent compabilitySearchIntent = new Intent("oppo.intent.action.OTA_COMPABILITY_SEARCH");
        compabilitySearchIntent.setPackage("com.oppo.ota");
        // A delay of zero or less runs the search immediately and leaves the saved trigger time
        // unchanged.
        if (triggerTime <= 0) {
            ctx.startService(compabilitySearchIntent);
        } else {
            // Converted to wall-clock milliseconds because both the RTC alarm and the saved
            // preference use absolute time.
            long triggerSystemTime = triggerTime + System.currentTimeMillis();
            // The same request code and intent give an equal PendingIntent each time, so the
            // cancel below removes any earlier alarm before the new one is set. FLAG_IMMUTABLE is
            // required from Android 12 (S) on.
            PendingIntent compabilitySearchPendingIntent =
                    PendingIntent.getService(
                            ctx,
                            0,
                            compabilitySearchIntent,
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                    ? PendingIntent.FLAG_IMMUTABLE
                                    : 0);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(compabilitySearchPendingIntent);
            // RTC is the non-wakeup clock type, so a sleeping device delivers the alarm when it
            // next wakes.
            am.setExact(
                    AlarmManager.RTC,
                    triggerSystemTime,
                    compabilitySearchPendingIntent);
            // The absolute time is stored so checkCompabilitySearchAlarm can later work out the
            // remaining delay.
            SharedPrefHelper.getHelper()
                    .getCompabilityTrackerSharedPref()
                    .writePref(
                            "compability_search_trigger_time",
                            triggerSystemTime);
        }
    }

    /**
     * Returns the delay in milliseconds: the cycle (in hours, default 24) converted to seconds,
     * plus an offset in seconds, plus one second.
     */
    public static long getCompabilitySearchDiTrigerTime(Context ctx) {
        int compabilitySearchCycle =
                SharedPrefHelper.getHelper()
                        .getCompabilityTrackerSharedPref()
                        .readInt(
                                "compability_search_cycle",
                                24);
        // A stored cycle of zero or less falls back to 24 hours.
        if (compabilitySearchCycle <= 0) {
            compabilitySearchCycle = 24;
        }
        long compabilitySearchCycleSeconds = compabilitySearchCycle * 60 * 60;
        long compabilitySearchCycleSecondsDI = compabilitySearchCycle * 60L * 60L / 2;
        // The random offset lies within plus or minus half a cycle. It is passed as the default
        // for the stored offset read on the next line.
        long randomNumDI = getRandomNum(-1L * compabilitySearchCycleSecondsDI, compabilitySearchCycleSecondsDI);
        long compabilitySearchCycleOffsetSeconds =SharedPrefHelper.getHelper()
                .getCompabilityTrackerSharedPref().readLong("compability_search_cycle_offset", randomNumDI);
        // Example: a 24 h cycle gives 86400 s. An offset of -43200 gives (86400 - 43200 + 1) *
        // 1000 = 43,201,000 ms, about 12 h. An offset of +43200 gives about 36 h.
        long compabilityCycleDI =
                (compabilitySearchCycleSeconds + compabilitySearchCycleOffsetSeconds + 1L) * 1000L;
        // An offset negative enough to make the delay non-positive is dropped, and the plain cycle
        // is used.
        if (compabilityCycleDI <= 0) {
            compabilityCycleDI = compabilitySearchCycleSeconds * 1000L;
        }
        return compabilityCycleDI;
    }


    // 获取两数之间随机数,兼容Long
    public static long getRandomNum(long minNum, long maxNum) {
        long diffNum;
        long startNum;
        long endNum;

        // The bounds may come in either order. The smaller becomes startNum, and the range size
        // counts both ends, so it is the width plus one.
        if (minNum > maxNum) {
            diffNum = minNum - maxNum + 1;
            startNum = maxNum;
            endNum = minNum;
        } else {
            diffNum = maxNum - minNum + 1;
            startNum = minNum;
            endNum = maxNum;
        }

        Random r = new Random();
        // Builds a 64-bit random value from two ints: a non-negative high half shifted up 32 bits,
        // plus a signed low half.
        long n1 = ((long) r.nextInt(Integer.MAX_VALUE) << 32) + r.nextInt();
        // diffNum is non-positive only when the width overflowed long, as with bounds near
        // Long.MIN_VALUE and Long.MAX_VALUE. Two separately drawn parts, one bounded by endNum and
        // one by startNum, are then added.
        if (diffNum <= 0) {
            long n2 = ((long) r.nextInt(Integer.MAX_VALUE) << 32) + r.nextInt();
            long r1 = 0, r2 = 0;
            r1 = n1 % (endNum + 1);
            r2 = -1 * (n2 % (startNum - 1));
            // startNum - 1 would overflow at Long.MIN_VALUE, so the sign bit is set directly on n2
            // instead.
            if (startNum == Long.MIN_VALUE) {
                r2 = n2 | Long.MIN_VALUE;
            }
            long r3 = endNum == Long.MAX_VALUE ? n1 : r1;
            return r2 + r3;
        }

        // Normal case: n1 modulo the range size, shifted up by startNum. Example: bounds -43200
        // and 43200 give a range size of 86401.
        return n1 % diffNum + startNum;
    }

    // 判断是否有兼容问题
    public static boolean hasCompabilityList(Context context) {
        boolean result = false;
        AbstractSharePref compabilityTrackerSharedPref =
                SharedPrefHelper.getHelper().getCompabilityTrackerSharedPref();

        // Each entry is a string of fields joined by the separator, in the order of
        // COMPABILITY_RESULT_SHAREDPREF_ORDER, so the indexOf lookups below give each field's
        // position.
        Set<String> set =
                new ArraySet<>(
                        compabilityTrackerSharedPref.readStringSet(
                                "compability_search_result_incompatible_app",
                                null));
        int all = CompabilityConstants.CompabilitySearchParse.COMPABILITY_RESULT_SHAREDPREF_ORDER.indexOf("pkgName");
        int index = CompabilityConstants.CompabilitySearchParse.COMPABILITY_RESULT_SHAREDPREF_ORDER.indexOf("versionCode");
        int indexVersionName = CompabilityConstants.CompabilitySearchParse.COMPABILITY_RESULT_SHAREDPREF_ORDER.indexOf("versionName");
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            try {
                String line = iterator.next();
                String[] strArray =
                        line.split("%compabilitySharedprefSeparator%");
                // An entry with a different field count is skipped rather than indexed.
                if (strArray.length
                        != CompabilityConstants.CompabilitySearchParse.COMPABILITY_RESULT_SHAREDPREF_ORDER
                                .size()) {
                    OppoLog.w(TAG, "compability_result_sharedpref_order size error");
                    continue;
                }
                String packageName = strArray[all];
                PckInfo pckInfo = getPackageInfo(context, packageName, true);
                // An entry still applies only if the same package is installed with the same
                // version name and masked version code. The first such match ends the loop with
                // true.
                if ((pckInfo != null)
                        && strArray[index].equals(pckInfo.versionCode)
                        && strArray[indexVersionName].equals(pckInfo.versionName)) {
                    result = true;
                    break;
                }
            } catch (Exception e) {
                OppoLog.w(TAG, "hasCompabilityList error" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns names of stored incompatible apps still installed at the recorded version. As a side
     * effect, it drops from the stored set each parsed entry whose package is missing or whose
     * version differs.
     */
    public static List<String> getIncompatibleAppList(Context context) {
        boolean needUpdate = false;
        AbstractSharePref compabilityTrackerSharedPref =
                SharedPrefHelper.getHelper().getCompabilityTrackerSharedPref();
        Set<String> set =
                new ArraySet<>(
                        compabilityTrackerSharedPref.readStringSet(
                                "compability_search_result_incompatible_app",
                                null));
        int all = CompabilityConstants.CompabilitySearchParse.COMPABILITY_RESULT_SHAREDPREF_ORDER.indexOf("pkgName");
        int index =
                CompabilityConstants.CompabilitySearchParse.COMPABILITY_RESULT_SHAREDPREF_ORDER.indexOf(
                        "versionCode");
        int indexVersionName =
                CompabilityConstants.CompabilitySearchParse.COMPABILITY_RESULT_SHAREDPREF_ORDER.indexOf(
                        "versionName");
        Map<String, PckInfo> pckInfoMap = null;
        // With more than 100 entries, one query of all installed packages replaces a
        // package-manager call per entry.
        if (set.size() > 100) {
            pckInfoMap = CompabilityUtil.getAllPackageInfosMap(context, true, true);
        }
        List<String> result = new ArrayList<>();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            try {
                String line = iterator.next();
                String[] strArray =
                        line.split("%compabilitySharedprefSeparator%");
                if (strArray.length
                        != CompabilityConstants.CompabilitySearchParse.COMPABILITY_RESULT_SHAREDPREF_ORDER
                                .size()) {
                    OppoLog.w(TAG, "compability_result_sharedpref_order size error");
                    continue;
                }
                String pkgname = strArray[all];
                PckInfo pckInfo = null;
                if (pckInfoMap != null) {
                    pckInfo = pckInfoMap.get(pkgname);
                } else {
                    pckInfo = CompabilityUtil.getPackageInfo(context, pkgname, true);
                }
                if ((pckInfo == null)
                        || !strArray[index].equals(pckInfo.versionCode)
                        || !strArray[indexVersionName].equals(pckInfo.versionName)) {
                    OppoLog.d(TAG, "IncompatibleAppList remove" + pkgname + "---uninstall or upgrade");
                    // Removal goes through the iterator so the set can shrink during the loop. It
                    // acts on the local copy, which is written back below.
                    iterator.remove();
                    needUpdate = true;

                } else {
                    result.add(pkgname);
                }
            } catch (Exception e) {
                OppoLog.w(TAG, "getIncompatibleAppList error" + e.getMessage());
            }
        }
        // The preference is rewritten only when at least one entry was dropped.
        if (needUpdate) {
            compabilityTrackerSharedPref.writePref(
                    "compability_search_result_incompatible_app", set);
        }
        return result;
    }

    /**
     * Lists installed packages as PckInfo, skipping each one whose FLAG_SYSTEM bit is set.
     */
    public static List<PckInfo> getAllPackageInfos(
            Context context, boolean filterSystem, boolean filterVersionCodeMajor) {
        OppoLog.d(
                TAG,
                "getAllPackageInfos--filterSystem = "
                        + filterSystem
                        + "---filterVersionCodeMajor = "
                        + filterVersionCodeMajor);
        List<PckInfo> pckInfos = new ArrayList<>();
        List<PackageInfo> packageInfos = getPackageInfos(context);
        for (PackageInfo packageInfo : packageInfos) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            PckInfo pckInfo = new PckInfo();
            pckInfo.versionName = packageInfo.versionName;
            long versionCode = packageInfo.getLongVersionCode();
            if (filterVersionCodeMajor) {
                // Keeps the low 32 bits of the long version code, dropping versionCodeMajor from
                // the high half. Example: major 1 with code 5 gives 4294967301, masked to 5.
                versionCode = versionCode & 0xFFFFFFFFL;
            }
            // Kept as a decimal string so it can be compared directly with fields split from
            // preference entries.
            pckInfo.versionCode = String.valueOf(versionCode);

            pckInfo.packageName = packageInfo.packageName;
            pckInfos.add(pckInfo);
        }
        return pckInfos;
    }

    /**
     * Applies the same system-app skip and masking as getAllPackageInfos, keyed by package name
     * for lookup by getIncompatibleAppList.
     */
    public static Map<String, PckInfo> getAllPackageInfosMap(
            Context context, boolean filterSystem, boolean filterVersionCodeMajor) {
        OppoLog.d(
                TAG,
                "getAllPackageInfosMap--filterSystem = "
                        + filterSystem
                        + "---filterVersionCodeMajor = "
                        + filterVersionCodeMajor);
        Map<String, PckInfo> pckInfos = new HashMap<>();
        List<PackageInfo> packageInfos = getPackageInfos(context);
        for (PackageInfo packageInfo : packageInfos) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            PckInfo pckInfo = new PckInfo();
            pckInfo.versionName = packageInfo.versionName;
            long versionCode = packageInfo.getLongVersionCode();
            if (filterVersionCodeMajor) {
                versionCode = versionCode & 0xFFFFFFFFL;
            }
            pckInfo.versionCode = String.valueOf(versionCode);
            pckInfos.put(packageInfo.packageName, pckInfo);
        }
        return pckInfos;
    }

    private static List<PackageInfo> getPackageInfos(Context context) {
        return context.getPackageManager().getInstalledPackages(0);
    }

    /**
     * Returns null when the lookup throws, for example for a package that is not installed.
     * Version code masking follows filterVersionCodeMajor, as in getAllPackageInfos.
     */
    public static PckInfo getPackageInfo(
            Context context, String pckName, boolean filterVersionCodeMajor) {
        OppoLog.d(
                TAG,
                "getPackageInfo--pckName = "
                        + pckName
                        + "---filterVersionCodeMajor = "
                        + filterVersionCodeMajor);
        PckInfo pckInfo = null;
        try {
            PackageInfo packageInfo =
                    context.getPackageManager()
                            .getPackageInfo(pckName, 0);
            pckInfo = new PckInfo();
            pckInfo.versionName = packageInfo.versionName;
            long versionCode = packageInfo.getLongVersionCode();
            if (filterVersionCodeMajor) {
                versionCode = versionCode & 0xFFFFFFFFL;
            }
            pckInfo.versionCode = String.valueOf(versionCode);
            pckInfo.packageName = packageInfo.packageName;
            OppoLog.d(TAG,
                "getPackageInfo--versionName = " + packageInfo.versionName + "---versionCode = " +
                    packageInfo.versionCode);
        } catch (Exception e) {
            OppoLog.d(TAG, "getPackageInfo" + e.getMessage());
        }
        return pckInfo;
    }

    /**
     * Holder compared field by field with stored entries. versionCode is the decimal string of the
     * possibly masked long code.
     */
    public static class PckInfo {
        public String packageName;
        public String versionName;
        public String versionCode;
    }
}
