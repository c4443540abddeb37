package com.oppo.otaui.activity;

/**
 * Implemented by the fragments EntryActivity keeps informed on the UI thread: OTA status changes
 * and the bytes transferred so far while downloading.
 */
public interface StateChangeListener {
    void onStateChanged(int state);

    void transactNetWorkSpeed(long transferred);
}
