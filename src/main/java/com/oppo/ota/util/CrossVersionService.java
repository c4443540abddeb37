/*
 * Shows a system-optimization notification and clears it once the device has cooled and gone idle.
 * The work runs in onHandleIntent on the service's worker thread. It posts the notification, then
 * runs up to four one-minute rounds. Each round checks battery temperature through the sticky
 * battery broadcast and CPU load through two /proc/stat samples taken a second apart. When both
 * checks pass, the notification is cancelled; after four failed rounds it stays up.
 */
package com.oppo.ota.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class CrossVersionService extends IntentService {
    // Battery temperature in tenths of a degree Celsius
    private static final int PRE_HEAT_THRESHOLD = 390;
    private static final String TAG = "CrossVersion";
    private Context mContext = null;
    // Format flags for reading the aggregate "cpu" line of /proc/stat
    private static final int[] SYSTEM_CPU_FORMAT = {288, 8224, 8224, 8224, 8224, 8224, 8224, 8224};
    private static final long CPU_USAGE_THRESHOLD = 30;

    /**
     * Holds cumulative tick counts from one /proc/stat read; getCpuPercent compares two of these
     * to get the load over the interval between them.
     */
    private class CpuData {
        long mIdleTickTime;
        long mTotalTickTime;

        public CpuData() {
            this.mTotalTickTime = 0L;
            this.mIdleTickTime = 0L;
        }
    }

    public CrossVersionService() {
        super("CrossVersionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        OppoLog.d(TAG, "onHandleIntent start");
        this.mContext = getApplicationContext();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            OppoLog.d(TAG, e.getMessage());
        }
        NotificationHelper.getHelper(this.mContext).notifySystemOptimization();
        // Check once a minute, up to four times, whether the device has settled down
        for (int i = 0; i < 4; i++) {
            try {
                Thread.sleep(60000L);
                // The temperature check runs first and short-circuits, so the one-second CPU
                // sample is taken only when the battery is below the threshold. An interrupted
                // sleep skips this round's check entirely.
                if (!isHighTemperature(this.mContext) && !checkCPUBusy()) {
                    NotificationHelper.getHelper(this.mContext).cancelSystemOptimization();
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed sample yields -1, which is not above 30, so read errors count as not busy.
     */
    public boolean checkCPUBusy() {
        long cpuPercent = getCpuPercent();
        if (cpuPercent > CPU_USAGE_THRESHOLD) {
            OppoLog.i(TAG, "CPU usage is high, cpuUsage = " + cpuPercent);
            return true;
        }
        OppoLog.i(TAG, "CPU usage is low, cpuUsage = " + cpuPercent);
        return false;
    }

    private final long getCpuPercent() {
        CpuData firstSample = new CpuData();
        CpuData secondSample = new CpuData();
        if (getSample(firstSample) != 0) {
            return -1L;
        }
        try {
            Thread.sleep(1000L);
            if (getSample(secondSample) != 0) {
                return -1L;
            }
            long totalDelta = secondSample.mTotalTickTime - firstSample.mTotalTickTime;
            long idleDelta = secondSample.mIdleTickTime - firstSample.mIdleTickTime;
            if (totalDelta >= 0 && idleDelta >= 0) {
                if (idleDelta > totalDelta) {
                    return -1L;
                }
                if (totalDelta == 0) {
                    return 0L;
                }
                // Busy share is the non-idle part of the elapsed ticks, and the idle term rounds
                // down. With 400 total and 301 idle ticks, 30100 / 400 = 75, giving 25 percent,
                // which checkCPUBusy reports as not busy.
                return 100 - ((idleDelta * 100) / totalDelta);
            }
            return -1L;
        } catch (InterruptedException e) {
            OppoLog.e(TAG, "getCpuPercent InterruptedException");
            return -1L;
        }
    }

    private int getSample(CpuData cpuData) {
        long[] ticks = new long[7];
        if (!android.os.Process.readProcFile("/proc/stat", SYSTEM_CPU_FORMAT, null, ticks, null)) {
            OppoLog.e(TAG, "read /proc/stat error");
            return -1;
        }
        // The seven fields are summed as total time, and the fourth, the idle column of the
        // aggregate line, is kept as idle time.
        cpuData.mTotalTickTime = ticks[0] + ticks[1] + ticks[2] + ticks[3] + ticks[4] + ticks[5] + ticks[6];
        cpuData.mIdleTickTime = ticks[3];
        return 0;
    }

    public boolean isHighTemperature(Context context) {
        // Registering a null receiver just returns the last sticky battery broadcast, or null if
        // there is none.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (batteryIntent != null) {
            int temperature = batteryIntent.getIntExtra("temperature", -1);
            if (temperature <= -1) {
                return false;
            }
            // 390 tenths is 39.0 °C, and a missing extra reads as -1, which counts as not hot.
            boolean isHigh = temperature >= 390;
            OppoLog.d(TAG, "isHighTemperature: temperature = " + temperature + ", mPreHeatThreshold = 390");
            return isHigh;
        }
        return false;
    }
}
