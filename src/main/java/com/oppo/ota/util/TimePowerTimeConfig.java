/*
 * Holds one power-on schedule and one power-off schedule, each made of an hour, a minute, a repeat
 * mask of day bits and an on/off state. It is a plain mutable holder with no validation. States
 * are stored as ints and read back as booleans, and the repeat masks are built from the FLAG_
 * constants and read by TimePowerUtils to find the next trigger time.
 */
package com.oppo.ota.util;

public class TimePowerTimeConfig {

    /**
     * A mask of 0 sets no day bits, and TimePowerUtils treats a repeat of 0 as a one-shot time
     * that fires within the next day.
     */
    public static final int FLAG_DEF = 0;
    /**
     * There is one bit per day, Monday at bit 0 through Sunday at bit 6, and days combine with OR;
     * for example, MON | WED is 1 + 4 = 5.
     */
    public static final int FLAG_MON = 1;
    public static final int FLAG_TUE = 1 << 1;
    public static final int FLAG_WED = 1 << 2;
    public static final int FLAG_THU = 1 << 3;
    public static final int FLAG_FRI = 1 << 4;
    public static final int FLAG_SAT = 1 << 5;
    public static final int FLAG_SUN = 1 << 6;
    /**
     * The workday mask is 1 + 2 + 4 + 8 + 16 = 31, the weekend mask is 32 + 64 = 96, and FLAG_ALL
     * is 127.
     */
    public static final int FLAG_WORKDAY = FLAG_MON | FLAG_TUE | FLAG_WED | FLAG_THU | FLAG_FRI;
    public static final int FLAG_WEEKEND = FLAG_SAT | FLAG_SUN;
    public static final int FLAG_ALL = FLAG_WORKDAY | FLAG_WEEKEND;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    private int mPowerOnHour;
    private int mPowerOnMinute;
    /**
     * Repeat mask for the power-on time, using the FLAG_ day bits.
     */
    private int mPowerOnRepeate;
    private int mPowerOnState;
    private int mPowerOffHour;
    private int mPowerOffMinute;
    private int mPowerOffRepeat;
    private int mPowerOffState;

    /**
     * Stored as given. TimePowerUtils later passes the hour and minute to Calendar.set, which is
     * lenient by default, so an out-of-range value rolls over into the next unit rather than
     * failing.
     */
    public void setPowerOnHour(int mPowerOnHour) {
        this.mPowerOnHour = mPowerOnHour;
    }

    public int getPowerOnHour() {
        return this.mPowerOnHour;
    }

    public void setPowerOnMinute(int mPowerOnMinute) {
        this.mPowerOnMinute = mPowerOnMinute;
    }

    public int getPowerOnMinute() {
        return this.mPowerOnMinute;
    }

    public void setPowerOnRepeat(int mPowerOnRepeate) {
        this.mPowerOnRepeate = mPowerOnRepeate;
    }

    public int getPowerOnRepeat() {
        return this.mPowerOnRepeate;
    }

    public void setPowerOnState(int mPowerOnState) {
        this.mPowerOnState = mPowerOnState;
    }

    /**
     * Only a stored value equal to STATE_ON (1) reads as true; 0, 2 or any negative value reads as
     * off.
     */
    public boolean getPowerOnState() {
        return (this.mPowerOnState == STATE_ON);
    }

    public void setPowerOffHour(int mPowerOffHour) {
        this.mPowerOffHour = mPowerOffHour;
    }

    public int getPowerOffHour() {
        return this.mPowerOffHour;
    }

    public void setPowerOffMinute(int mPowerOffMinute) {
        this.mPowerOffMinute = mPowerOffMinute;
    }

    public int getPowerOffMinute() {
        return this.mPowerOffMinute;
    }

    public void setPowerOffRepeat(int mPowerOffRepeat) {
        this.mPowerOffRepeat = mPowerOffRepeat;
    }

    public int getPowerOffRepeat() {
        return this.mPowerOffRepeat;
    }

    public void setPowerOffState(int mPowerOffState) {
        this.mPowerOffState = mPowerOffState;
    }

    public boolean getPowerOffState() {
        return (this.mPowerOffState == STATE_ON);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TimePowerTimeConfig PowerOnHour:");
        builder.append(mPowerOnHour);
        builder.append(",PowerOnMinute:");
        builder.append(mPowerOnMinute);
        builder.append(",PowerOnRepeate:");
        builder.append(mPowerOnRepeate);
        builder.append(",PowerOnState:");
        builder.append(mPowerOnState);
        builder.append(",PowerOffHour:");
        builder.append(mPowerOffHour);
        builder.append(",PowerOffMinute:");
        builder.append(mPowerOffMinute);
        builder.append(",PowerOffRepeat:");
        builder.append(mPowerOffRepeat);
        builder.append(",PowerOffState:");
        builder.append(mPowerOffState);
        return builder.toString();
    }
}
