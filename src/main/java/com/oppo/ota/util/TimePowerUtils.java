/*
 * Turns a TimePowerTimeConfig into the next power-on and power-off trigger times in epoch
 * milliseconds. calculateNearestTime records the current time in sCurrentTime first, and getUTC
 * and getNextRepeatTime both read that field, so the helpers depend on being called after it
 * within the same run. The result array is indexed by TIMEPOWER_TYPE_OFF (0) and TIMEPOWER_TYPE_ON
 * (1); an entry stays 0 when its schedule is off or the config is null. Each schedule is resolved
 * in one of three ways: as a one-shot time, as a single-day weekly repeat, or by scanning the week
 * for the next set day bit.
 */
package com.oppo.ota.util;

import java.util.Calendar;

public class TimePowerUtils {

    public static final String TAG = "TimePowerUtils";
    public static final int TIMEPOWER_TYPE_ON = 1;
    public static final int TIMEPOWER_TYPE_OFF = 0;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, a fixed-length day that is added to a wall-clock time.
     */
    public static final long MILLIS_OF_DAY = 1000 * 60 * 60 * 24;
    /**
     * The index runs from 0 for Monday to 6 for Sunday; getNextRepeatTime converts Calendar day
     * numbers into this index.
     */
    private static final int[] WEEK_FLAG = new int[] { TimePowerTimeConfig.FLAG_MON,
            TimePowerTimeConfig.FLAG_TUE, TimePowerTimeConfig.FLAG_WED, TimePowerTimeConfig.FLAG_THU,
            TimePowerTimeConfig.FLAG_FRI, TimePowerTimeConfig.FLAG_SAT, TimePowerTimeConfig.FLAG_SUN };
    /**
     * Set at the start of each calculateNearestTime call, and read as "now" by both private
     * helpers.
     */
    private static long sCurrentTime;
    public static final String DEFAULT_TIMECONFIG_STRING = "070010127230000127";
    private static final int CONFIG_HOURSTR_LENGTH = 2;
    private static final int CONFIG_MINUTESTR_LENGTH = 2;
    private static final int CONFIG_REPEATSTR_LENGTH = 3;
    private static final int CONFIG_STATESTR_LENGTH = 1;
    private static final int CONFIG_TYPESTR_LENGTH = 1;
    /**
     * The record width is 2 + 2 + 3 + 1 + 1 = 9 characters.
     */
    private static final int CONFIG_TIMESTR_LENGTH = CONFIG_HOURSTR_LENGTH
            + CONFIG_MINUTESTR_LENGTH
            + CONFIG_REPEATSTR_LENGTH
            + CONFIG_STATESTR_LENGTH + CONFIG_TYPESTR_LENGTH;

    public static long[] calculateNearestTime(TimePowerTimeConfig mTimePowerTimeConfig) {
        sCurrentTime = System.currentTimeMillis();
        long[] timeArray = { 0, 0 };
        if (mTimePowerTimeConfig == null) {
            return timeArray;
        }

        // weekSys is the single day bit for today, such as 4 on a Wednesday.
        int weekSys = getWeekFlag(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));

        int repeat = mTimePowerTimeConfig.getPowerOnRepeat();
        long timeOn = getUTC(mTimePowerTimeConfig.getPowerOnHour(),
                mTimePowerTimeConfig.getPowerOnMinute());
        if (mTimePowerTimeConfig.getPowerOnState()) {
            // One-shot case: if today's time has already passed, or is exactly now, the result is
            // the same time tomorrow. For example, at 08:00 with a 07:00 setting, the result is
            // tomorrow at 07:00.
            if (repeat == 0) {
                timeArray[TIMEPOWER_TYPE_ON] = sCurrentTime >= timeOn ? timeOn + MILLIS_OF_DAY
                        : timeOn;
            } else if (repeat == weekSys) {
                timeArray[TIMEPOWER_TYPE_ON] = sCurrentTime >= timeOn ? timeOn + MILLIS_OF_DAY * 7
                        : timeOn;
            } else {
                timeArray[TIMEPOWER_TYPE_ON] = getNextRepeatTime(timeOn, repeat);
            }
        }

        // The same variables and the same three cases are reused for the power-off schedule.
        repeat = mTimePowerTimeConfig.getPowerOffRepeat();
        timeOn = getUTC(mTimePowerTimeConfig.getPowerOffHour(), mTimePowerTimeConfig.getPowerOffMinute());
        if (mTimePowerTimeConfig.getPowerOffState()) {
            if (repeat == 0) {
                timeArray[TIMEPOWER_TYPE_OFF] = sCurrentTime >= timeOn ? timeOn + MILLIS_OF_DAY
                        : timeOn;
            } else if (repeat == weekSys) {
                timeArray[TIMEPOWER_TYPE_OFF] = sCurrentTime >= timeOn ? timeOn + MILLIS_OF_DAY * 7
                        : timeOn;
            } else {
                timeArray[TIMEPOWER_TYPE_OFF] = getNextRepeatTime(timeOn, repeat);
            }
        }

       OppoLog.d(TAG, "getNearestTime: data=" + mTimePowerTimeConfig
                + ",weekFlag =" + weekSys
                + ",timeArray[TIMEPOWER_TYPE_ON] =" + timeArray[TIMEPOWER_TYPE_ON]
                + ",timeArray[TIMEPOWER_TYPE_OFF] =" + timeArray[TIMEPOWER_TYPE_OFF]);

        return timeArray;
    }

    /**
     * Calendar numbers Sunday as 1 through Saturday as 7, and (week + 5) % 7 maps them onto
     * WEEK_FLAG indexes: Monday 2 becomes 0, Saturday 7 becomes 5 and Sunday 1 becomes 6. The loop
     * looks for the first day from today whose bit is in flag, and today counts only if its time
     * is still ahead. For example, on a Wednesday with flag MON | FRI, offset 0 (Wed) and 1 (Thu)
     * fail and 2 (Fri) matches, giving time + 2 days. If no bit in flag matches any day, offset
     * ends at 7, one week ahead.
     */
    private static long getNextRepeatTime(long time, int flag) {
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        week = (week + 5) % 7;
        int offset = 0;
        for (offset = 0; offset < 7; offset++) {
            int nextWeek = WEEK_FLAG[(week + offset) % 7];
            // The second test is true only when that day's bit is set in flag.
            if (nextWeek != 0 && (nextWeek & flag) == nextWeek) {
                if (offset != 0 || sCurrentTime < time) {
                    break;
                }
            }
        }
        // time is today's date at the configured hour and minute, so adding whole days lands on
        // the chosen weekday.
        long nextTime = time + (MILLIS_OF_DAY * offset);

        OppoLog.d(TAG, "getNextRepeatDay: " + offset + ",today =" + week
                + ",nextTime =" + nextTime);

        return nextTime;
    }

    /**
     * Any value other than Calendar's seven day constants yields 0, which matches no single-day
     * mask.
     */
    private static int getWeekFlag(int today) {
        OppoLog.d(TAG, "getWeekFlag,today =" + today);

        switch (today) {
        case Calendar.MONDAY:
            return TimePowerTimeConfig.FLAG_MON;
        case Calendar.TUESDAY:
            return TimePowerTimeConfig.FLAG_TUE;
        case Calendar.WEDNESDAY:
            return TimePowerTimeConfig.FLAG_WED;
        case Calendar.THURSDAY:
            return TimePowerTimeConfig.FLAG_THU;
        case Calendar.FRIDAY:
            return TimePowerTimeConfig.FLAG_FRI;
        case Calendar.SATURDAY:
            return TimePowerTimeConfig.FLAG_SAT;
        case Calendar.SUNDAY:
            return TimePowerTimeConfig.FLAG_SUN;
        default:
            break;
        }

        return 0;
    }

    /**
     * Takes the date of sCurrentTime in the default time zone, replaces the hour and minute, and
     * zeroes the seconds and milliseconds, so the result is today's local wall-clock time
     * expressed as epoch milliseconds.
     */
    private static long getUTC(int hours, int mins) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(sCurrentTime);
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, mins);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

}
