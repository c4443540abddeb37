/*
 * Confirms the user's existing lock pattern before an update action goes ahead. When a pattern is
 * finished, the LockPatternView listener disables the view, rejects patterns under four cells at
 * once, and otherwise runs an asynchronous LockPatternChecker check. onPatternChecked re-enables
 * the view and then carries out the update choice, shows the wrong-pattern stage with a delayed
 * clear, or stores a lockout deadline and starts a one-second CountDownTimer. updateStage sets the
 * view's input state before updateUi sets the header texts. onResume rebuilds a stored lockout,
 * because onPause cancels the timer.
 */
package com.oppo.otaui.activity.fragment;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.widget.LockPatternChecker;
import com.android.internal.widget.LockPatternView;
import com.android.internal.widget.LockscreenCredential;
import com.heytap.compat.internal.widget.LockPatternUtilsNative;
import com.oppo.ota.R;
import com.oppo.otaui.util.CommonUtil;

import java.util.List;

public class ConfirmPatternFragment extends ConfirmBaseFragment {

    private static final String TAG = ConfirmPatternFragment.class.getName();

    private TextView mHeaderSubTextView;
    private TextView mHeaderTextView;
    /**
     * Created on first call to getLockPatternUtilsNative and reused after that.
     */
    protected LockPatternUtilsNative mLockPatternUtilsNative;
    private LockPatternView mLockPatternView;
    /**
     * Non-null while a pattern check is running; onPatternDetected ignores new patterns until the
     * callback resets it.
     */
    private AsyncTask<?, ?, ?> mPendingLockCheck;
    /**
     * Delay before a wrong pattern is wiped from the view, which leaves it visible in the wrong
     * display mode meanwhile.
     */
    private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;
    /**
     * While true, detected patterns are ignored and never checked.
     */
    private boolean mDisappearing = false;
    private String mString = null;

    private static final int ONE_THOUSAND = 1000;
    private int mSecondsCountdown;
    private CountDownTimer mCountdownTimer;

    // UI Stage
    public enum Stage {

        /**
         * Asking the user to draw the existing pattern.
         */
        NeedToUnlock,

        /**
         * Wrong pattern entry
         */
        NeedToUnlockWrong,
        LockedOut;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lock_pattern_layout, null);

        String title = getString(R.string.new_app_label);
        CommonUtil.initToolbar(mActivity, view, title);
        initView(view);

        return view;
    }

    private void initView(View view) {
        mHeaderTextView = view.findViewById(R.id.headerText);
        mLockPatternView =  (LockPatternView) view.findViewById(R.id.lockPattern);
        mHeaderSubTextView = view.findViewById(R.id.headerSubTitle);
        mWillUpdateAtNight = view.findViewById(R.id.tv_update_will);
        mBigVersionUpdateWarning = view.findViewById(R.id.tv_version_update_warning);
        mDelayToNight = view.findViewById(R.id.checkbox_update_delay);

        if (mLaunchFrom == 1) {
            mWillUpdateAtNight.setVisibility(View.VISIBLE);
        } else {
            mBigVersionUpdateWarning.setVisibility(View.VISIBLE);
            mDelayToNight.setVisibility(View.VISIBLE);
        }

        mLockPatternView.setHapticFeedbackEnabled(com.oppo.otaui.util.LockScreenUtil.isTactileFeedbackEnabled(mActivity));
        // When the visible-pattern setting is off for this user, the view runs in stealth mode and
        // does not draw the path.
        mLockPatternView.setInStealthMode(!mLockPatternUtils.isVisiblePatternEnabled(mEffectiveUserId));
        mLockPatternView.setOnPatternListener(mConfirmExistingLockPatternListener);

        // The screen starts in the unlock stage; onResume may replace it with a lockout.
        updateStage(Stage.NeedToUnlock);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored deadline restarts the countdown. Without one, a view left disabled, such as by
        // a lockout cut off by a pause, is reset to the unlock stage.
        final long deadline = mLockPatternUtils.getLockoutAttemptDeadline(mEffectiveUserId);
        if (deadline != 0) {
            handleAttemptLockout(deadline);
        } else if (!mLockPatternView.isEnabled()) {
            updateStage(Stage.NeedToUnlock);
        }

        if (mActivity != null) {
            ActionBar actionBar = mActivity.getActionBar();
            if (actionBar != null) {
                // The action bar's up arrow is turned off whenever the screen resumes.
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCountdownTimer != null) {
            // Only the timer is cancelled here; onResume starts a new one from the stored
            // deadline.
            mCountdownTimer.cancel();
        }
    }

    /**
     * Create and return a {@link LockPatternUtilsNative} instance
     * This method can be overridden in derived class.
     *
     * @return a {@link LockPatternUtilsNative} instance
     */
    protected LockPatternUtilsNative getLockPatternUtilsNative() {
        if (mLockPatternUtilsNative == null) {
            mLockPatternUtilsNative = new LockPatternUtilsNative(getActivity());
        }
        return mLockPatternUtilsNative;
    }

    private void onPatternChecked(boolean matched, int timeoutMs, int effectiveUserId) {
        // The view is re-enabled first because onPatternDetected disabled it; a lockout or the
        // wrong stage then sets the state again.
        mLockPatternView.setEnabled(true);
        if (matched) {
            CommonUtil.uploadButtonClickData(getContext(), "57");
            // When launch_from is 1, a match enables the night update and closes the screen.
            // Otherwise a ticked delay checkbox does the same, and an unticked one starts
            // processInstall without finishing here.
            if (mLaunchFrom == 1) {
                CommonUtil.processEnableNightUpdate(getContext());
                mActivity.finish();
            } else if (mDelayToNight.isChecked()) {
                CommonUtil.uploadButtonClickData(getContext(), "58");
                CommonUtil.processEnableNightUpdate(getContext());
                //delay update ota to night, here just exit.
                mActivity.finish();
            } else {
                CommonUtil.processInstall(getContext());
            }
        } else {
            // A positive timeout stores the deadline so that onResume can find it. Otherwise the
            // wrong pattern stays shown until the delayed clear runs.
            if (timeoutMs > 0) {
                long deadline = mLockPatternUtils.setLockoutAttemptDeadline(
                        effectiveUserId, timeoutMs);
                handleAttemptLockout(deadline);
            } else {
                updateStage(Stage.NeedToUnlockWrong);
                postClearPatternRunnable();
            }
        }
    }

    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // This is a difference of elapsedRealtime values in milliseconds; a deadline that has
        // already passed leaves the stage unchanged.
        long secondsInFuture = (elapsedRealtimeDeadline - elapsedRealtime) ;
        if (secondsInFuture > 0) {
            updateStage(Stage.LockedOut);
            // Ticks every second; for example, 29500 ms left shows 29. The header is updated here
            // directly instead of through updateStage, so each tick skips the accessibility
            // announcement.
            mCountdownTimer = new CountDownTimer(secondsInFuture, ONE_THOUSAND) {

                @Override
                public void onTick(long millisUntilFinished) {
                    mSecondsCountdown = (int) (millisUntilFinished / 1000);
                    mHeaderSubTextView.setText("");
                    if (mSecondsCountdown  > 0) {
                        mHeaderTextView.setText(getString(
                                R.string.failed_attempts_five_times_countdown, mSecondsCountdown));
                    }
                }

                @Override
                public void onFinish() {
                    onCountDownFinish();
                }
            }.start();
        }
    }

    private void onCountDownFinish() {
        // When the countdown ends, the view is re-enabled and cleared for a new attempt.
        updateStage(Stage.NeedToUnlock);
    }

    /**
     * Posted on the pattern view after a wrong attempt; starting or clearing a pattern removes it.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    /**
     * Update the current ui stage.
     *
     * @param stage to be changed
     */
    private void updateStage(Stage stage) {
        // Sets the view's input state for the stage; updateUi then sets the texts, and the new
        // header is announced.
        switch (stage) {
            case NeedToUnlock:
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                mLockPatternView.clearPattern();
                break;
            case NeedToUnlockWrong:
                // The drawn pattern stays on screen in the wrong display mode, and input remains
                // enabled so the user can retry at once.
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                break;
            case LockedOut:
                // The pattern is cleared before the view is disabled, so the lockout shows an
                // empty grid.
                mLockPatternView.clearPattern();
                // enabled = false means: disable input, and have the
                // appearance of being disabled.
                mLockPatternView.setEnabled(false); // appearance of being disabled
                break;
        }

        updateUi(stage);

        mHeaderTextView.announceForAccessibility(mHeaderTextView.getText());
    }

    public void updateUi(Stage stage) {
        // Skipped when the fragment is not attached, since getString needs a context.
        if (!isAdded()) {
            return;
        }
        switch (stage) {
            case NeedToUnlock:
                mHeaderTextView.setText(R.string.draw_pattern);
                mHeaderSubTextView.setText("");
                break;

            case NeedToUnlockWrong:
                mHeaderSubTextView.setText(getString(R.string.pattern_confirm_wrong));
                break;

            case LockedOut:
                mHeaderSubTextView.setText("");
                if (mSecondsCountdown > 0) {
                    mHeaderTextView.setText(getString(
                            R.string.failed_attempts_five_times_countdown, mSecondsCountdown));
                }
                break;
        }
    }

    private void postClearPatternRunnable() {
        // Any earlier clear is removed first, so at most one delayed clear is pending.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mLockPatternView.postDelayed(mClearPatternRunnable,
                WRONG_PATTERN_CLEAR_TIMEOUT_MS);
    }

    /*
     * Fired after user follows the pattern of an existing pattern lockscreen
     */
    private LockPatternView.OnPatternListener mConfirmExistingLockPatternListener =
            new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            // Removing the pending clear keeps it from wiping a pattern the user has just begun
            // drawing.
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // A pattern finished while a check is running is dropped, and the view is not
            // disabled.
            if (mPendingLockCheck != null || mDisappearing) {
                return;
            }

            mLockPatternView.setEnabled(false);
            startCheckPattern(LockscreenCredential.createPattern(pattern));
        }

        private void startCheckPattern(LockscreenCredential pattern) {
            // patterns shorter than four cells are rejected without checking
            if (pattern.size() < 4) {
                onPatternChecked(false, 0, mEffectiveUserId);
                return;
            }
            // The user id is copied so the result and any lockout deadline apply to the user that
            // was checked.
            final int localEffectiveUserId = mEffectiveUserId;
            mPendingLockCheck = LockPatternChecker.checkCredential(
                    mLockPatternUtils,
                    pattern,
                    localEffectiveUserId,
                    new LockPatternChecker.OnCheckCallback() {
                        @Override
                        public void onChecked(boolean matched, int timeoutMs) {
                            // The field is cleared before the result is handled so the next
                            // pattern is accepted.
                            mPendingLockCheck = null;
                            onPatternChecked(matched, timeoutMs, localEffectiveUserId);
                        }
                    });
        }
    };
}
