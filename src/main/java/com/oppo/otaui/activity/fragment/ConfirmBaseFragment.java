/*
 * Holds the state that the password and pattern confirmation screens share. onCreate stores the
 * host activity, a LockPatternUtils bound to it, the current user id, a UserManager and the
 * integer "launch_from" extra, and subclasses read these fields after calling super.onCreate.
 */
package com.oppo.otaui.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.internal.widget.LockPatternUtils;

public class ConfirmBaseFragment extends Fragment {
    protected Activity mActivity;
    protected LockPatternUtils mLockPatternUtils;
    protected int mEffectiveUserId;
    protected UserManager mUserManager;
    protected TextView mWillUpdateAtNight;
    protected TextView mBigVersionUpdateWarning;
    protected CheckBox mDelayToNight;
    protected int mLaunchFrom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mLockPatternUtils = new LockPatternUtils(mActivity);

        // Defaults to 0 when the intent lacks the extra; subclasses compare it with 1 to decide
        // which notices to show and what a successful check does.
        mLaunchFrom = mActivity.getIntent().getIntExtra("launch_from", 0);
        mEffectiveUserId = UserHandle.myUserId();
        mUserManager = UserManager.get(mActivity);
    }
}
