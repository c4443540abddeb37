/*
 * Picks the lock-screen confirmation fragment that matches the device's security mode and makes it
 * the whole content of the activity. It passes flags that tell the password and PIN fragments
 * which variant to show. On a recreated instance it stops after the base setup, and for a mode
 * with no matching fragment it logs and closes.
 */
package com.oppo.otaui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.internal.widget.LockPatternUtils;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.fragment.ConfirmPasswordFragment;
import com.oppo.otaui.activity.fragment.ConfirmPatternFragment;
import com.oppo.otaui.activity.fragment.ConfirmPinFragment;
import com.oppo.otaui.util.LockScreenUtil;

/**
 * Started by action oplus.intent.action.START_OTA_INSTALL_CHECK with extra "launch_from". Shows the
 * confirm screen for the device's lock type; the fragment installs or turns on night update once
 * the credential matches.
 */
public class OtaInstallCheckActivity extends BaseActivity {

    private static final String TAG = "OtaInstallCheckActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTag(TAG);
        // Stopping here on recreation keeps a newly built fragment from replacing the restored
        // one.
        if (savedInstanceState != null) {
            // The fragment manager has already restored the confirm fragment.
            return;
        }
        Fragment fragment;
        Bundle args = new Bundle();
        // getSecurityMode reads the current lock type through a new LockPatternUtils, and the
        // switch below maps each handled mode to a fragment.
        LockScreenUtil.SecurityMode mode = LockScreenUtil.getSecurityMode(this, new LockPatternUtils(this));
        OppoLog.d(TAG, "onCreate security mode = " + mode);
        switch (mode) {
            case Pattern:
                fragment = new ConfirmPatternFragment();
                break;
            case Password:
            case Numeric:
                fragment = new ConfirmPasswordFragment();
                // The password fragment gets true only for Numeric, so it can tell a digits-only
                // password from free text; Password gives false.
                args.putBoolean(LockScreenUtil.NUMERIC, mode == LockScreenUtil.SecurityMode.Numeric);
                break;
            case PIN:
            case PINSix:
                fragment = new ConfirmPinFragment();
                // PIN_FOUR is true for PIN and false for PINSix, so a six-digit PIN arrives here
                // as PINSix and sets false.
                args.putBoolean(LockScreenUtil.PIN_FOUR, mode == LockScreenUtil.SecurityMode.PIN);
                break;
            // Every other mode has no fragment to show, so the activity finishes without
            // committing anything.
            default:
                OppoLog.e(TAG, "no lock screen credential to confirm");
                finish();
                return;
        }
        fragment.setArguments(args);
        // Replacing into android.R.id.content makes the fragment fill the activity's content area
        // without a layout of its own.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commit();
    }
}
