/*
 * Asks the user to re-enter their numeric lock-screen PIN and, once it matches, either schedules
 * the update for night-time or starts installing it. Keyboard digits fill mPwd one slot at a time.
 * When the last slot is filled, the digits are joined into mInput and checked asynchronously by
 * LockPatternChecker, whose callback ends in onPasswordChecked. A wrong PIN shakes the dots, and a
 * wrong PIN with a timeout starts a one-second countdown that disables the keyboard until the
 * deadline. onPause cancels a running check and timer, and onResume reruns the check or reapplies
 * a lockout that is still active.
 */
package com.oppo.otaui.activity.fragment;

import android.animation.Animator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.widget.LockPatternChecker;
import com.android.internal.widget.LockscreenCredential;
import com.color.support.widget.ColorNumericKeyboard;
import com.color.support.widget.ColorSimpleLock;
import com.oppo.ota.R;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.otaui.util.LockScreenUtil;
import com.oppo.otaui.util.StaticHandler;

public class ConfirmPinFragment extends ConfirmBaseFragment {
    private static final String TAG = "ConfirmPinFragment";
    private TextView mTextHead;
    private CountDownTimer mCountdownTimer;
    private static final int PASSWORD_NUM_SIX = 6;
    private static final int PASSWORD_NUM_FOUR = 4;
    /**
     * Tick interval in milliseconds for the lockout countdown, so the header refreshes once per
     * second.
     */
    private static final int COUNTDOWN_TIME = 1000;
    private ColorNumericKeyboard mNumericKeyboard;
    private ColorSimpleLock mColorSimpleLock;
    /**
     * Whole seconds left in the current lockout, shown in the header and updated only by the
     * countdown's ticks.
     */
    private int mSecondsCountdown;
    private int mPasswordLength;
    /**
     * Wall-clock time of the last digit, used to hold back the failure animation until that dot
     * has finished morphing.
     */
    private long mAnimatorStartTime;
    private TextView mHeaderSupTip;
    /**
     * One digit string per slot. Slots are overwritten as digits are typed again, so only the
     * first mInputPsdNum entries describe the current input.
     */
    private String[] mPwd;
    /**
     * Running credential check. It is non-null only between checkCredential and its callback, or
     * until onPause cancels it.
     */
    private AsyncTask<?, ?, ?> mPendingLockCheck;
    private String mInput;
    /**
     * Count of digits typed so far. It stays at mPasswordLength after a full entry, so the
     * keyboard ignores further digits until the failure animation resets it to 0.
     */
    private int mInputPsdNum = 0;
    private Stage mTipStage = Stage.InputPassword;
    /**
     * True while a lockout countdown runs; onResume uses it to re-enable input when the lockout
     * expired during a pause.
     */
    private boolean mLockInput = false;
    /**
     * Set when onPause cancels a pending check, so that onResume submits the same mInput again.
     */
    private boolean mLockCheckCancelled = false;

    /**
     * Header states: the normal prompt, the wrong-PIN message, and the lockout countdown with the
     * keyboard disabled.
     */
    public enum Stage {
        InputPassword,
        InputPasswordWrong,
        InputPasswordWrongFive;

        private Stage() {
        }
    }

    /**
     * Milliseconds a typed dot takes to morph from a line to a circle; the failure animation
     * starts at least this long after the last digit.
     */
    private static final int MORPHING_LINE_TO_CIRCLE_TIME = 230;

    /**
     * Used only to post mFailedAnimatorRunnable with a delay.
     */
    private final Handler mHandler = new WorkHandler(this);

    private static class WorkHandler extends StaticHandler<ConfirmPinFragment> {
        public WorkHandler(ConfirmPinFragment module) {
            super(module);
        }

        @Override
        public void handleMessage(Message msg, ConfirmPinFragment module) {
            super.handleMessage(msg, module);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isFour = getArguments().getBoolean("isPinFour");
        mPasswordLength = isFour ? PASSWORD_NUM_FOUR : PASSWORD_NUM_SIX;
        mPwd = new String[mPasswordLength];
        int passwordType = LockScreenUtil.getNumericPwdLength(mActivity, mEffectiveUserId);
        // The requested length must equal the device's stored numeric PIN length, otherwise the
        // fragment fails at once rather than collect a PIN that can never match.
        if (mPasswordLength != passwordType) {
            throw new RuntimeException("password length exception, length=" + mPasswordLength);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        long deadline = mLockPatternUtils.getLockoutAttemptDeadline(mEffectiveUserId);
        // A nonzero deadline means a lockout from earlier failures is still recorded, so the
        // countdown resumes instead of accepting input.
        if (deadline != 0) {
            handleAttemptLockout(deadline);
        } else if (mLockInput) {
            // The lockout expired while paused, so the haptic setting and the normal prompt are
            // restored.
            mLockInput = false;
            mNumericKeyboard.setTactileFeedbackEnabled(LockScreenUtil.isTactileFeedbackEnabled(mActivity));
            updateStage(Stage.InputPassword);
        }
        if (mLockCheckCancelled) {
            mLockCheckCancelled = false;
            confirmInputPassword();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }

        if (mPendingLockCheck != null) {
            // The check is cancelled without interrupting its thread, and the flag makes onResume
            // run it again with the same input.
            mPendingLockCheck.cancel(false);
            mPendingLockCheck = null;
            mLockCheckCancelled = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View confirmPasswordView = inflater.inflate(R.layout.lock_pin_layout, null);
        String title = getString(R.string.new_app_label);
        CommonUtil.initToolbar(mActivity, confirmPasswordView, title);
        initView(confirmPasswordView);
        return confirmPasswordView;
    }

    private void initView(View view) {
        mTextHead = view.findViewById(R.id.header_tip);
        mHeaderSupTip = view.findViewById(R.id.header_sub_tip);
        mHeaderSupTip.setVisibility(View.VISIBLE);
        updataUi();
        mWillUpdateAtNight = view.findViewById(R.id.tv_update_will);
        mBigVersionUpdateWarning = view.findViewById(R.id.tv_version_update_warning);
        mDelayToNight = view.findViewById(R.id.checkbox_update_delay);
        // A mLaunchFrom of 1 shows only the night-update note. Any other value shows the version
        // warning and the delay-to-night checkbox, which onPasswordChecked reads later.
        if (mLaunchFrom == 1) {
            mWillUpdateAtNight.setVisibility(View.VISIBLE);
        } else {
            mBigVersionUpdateWarning.setVisibility(View.VISIBLE);
            mDelayToNight.setVisibility(View.VISIBLE);
        }
        mNumericKeyboard = view.findViewById(R.id.keyboard_num);
        mNumericKeyboard.setEnabled(true);
        // The right key deletes, and the left key has no action.
        mNumericKeyboard.setRightStyle(mNumericKeyboard.mDeleteStyle);
        mNumericKeyboard.setTactileFeedbackEnabled(true);
        mNumericKeyboard.setOnClickItemListener(new ColorNumericKeyboard.OnClickItemListener() {
            @Override
            public void onClickLeft() {
            }

            @Override
            public void onClickNumber(int number) {
                // Digits past the PIN length are ignored, including while a completed entry is
                // being checked.
                if (mInputPsdNum < mPasswordLength) {
                    inputPassword(number);
                }
            }

            @Override
            public void onClickRight() {
                deleteInputPassword();
            }
        });
        mColorSimpleLock = view.findViewById(R.id.password_input_show);
        // Type 0 is chosen for a four-digit PIN and type 1 otherwise.
        if (mPasswordLength == 4) {
            mColorSimpleLock.setSimpleLockType(0);
        } else {
            mColorSimpleLock.setSimpleLockType(1);
        }
    }

    private void deleteInputPassword() {
        int passwordLength = mPasswordLength;
        // Only a partial entry can be shortened; once every digit is in, the entry goes to the
        // check.
        if (mInputPsdNum < passwordLength && mInputPsdNum > 0) {
            mColorSimpleLock.setDeleteLast(true);
            mPwd[mInputPsdNum - 1] = "";
            int num = mInputPsdNum - 1;
            mInputPsdNum = num;
            if (num < 0) {
                mInputPsdNum = 0;
            }
        }
    }

    private void updateStage(Stage stage) {
        mTipStage = stage;
        updataUi();
    }

    /**
     * Sets the header texts and keyboard state from mTipStage. initView calls it before the
     * keyboard exists, so the keyboard is null-checked.
     */
    public void updataUi() {
        if (mTipStage == Stage.InputPassword) {
            mTextHead.setText(R.string.input_password);
            mHeaderSupTip.setText("");
            mTextHead.setVisibility(View.VISIBLE);
            if (mNumericKeyboard != null) {
                mNumericKeyboard.setEnabled(true);
            }
        } else if (mTipStage == Stage.InputPasswordWrong) {
            mHeaderSupTip.setText( getString(R.string.password_confirm_wrong));
        } else if (mTipStage == Stage.InputPasswordWrongFive) {
            mHeaderSupTip.setText("");
            if (mSecondsCountdown > 0){
                // For example, 29 seconds remaining fills the countdown string with 29.
                mTextHead.setText(getString(R.string.failed_attempts_five_times_countdown, mSecondsCountdown));

                if (mNumericKeyboard != null) {
                    mNumericKeyboard.setEnabled(false);
                }
            }
        }
    }

    /**
     * Called once per digit. For a four-digit PIN, digits one to three go to mPwd[0..2] and the
     * fourth to mPwd[3]; the four strings are then joined into mInput and the check starts.
     */
    public void inputPassword(int number) {
        mInputPsdNum++;
        if (mInputPsdNum > mPasswordLength || mInputPsdNum <= 0) {
            return;
        }
        mColorSimpleLock.setOneCode(number);
        mAnimatorStartTime = System.currentTimeMillis();
        if (mInputPsdNum > 0 && mInputPsdNum < mPasswordLength) {
            mPwd[mInputPsdNum - 1] = String.valueOf(number);
        } else if (mInputPsdNum == mPasswordLength) {
            mPwd[mPasswordLength - 1] = String.valueOf(number);
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < mPasswordLength; i++) {
                password.append(mPwd[i]);
            }
            mInput = password.toString();
            confirmInputPassword();
        }
    }

    /**
     * Runs only in the prompt or wrong-PIN stage, so nothing is checked during a lockout; an empty
     * mInput is skipped.
     */
    private void confirmInputPassword() {
        if (mTipStage == Stage.InputPassword || mTipStage == Stage.InputPasswordWrong) {
            if (TextUtils.isEmpty(mInput)) {
                OppoLog.d(TAG,"confirmInputPassword input is null");
                return;
            }
            // The user id is captured so the result is reported for the same user that was
            // checked.
            final int localEffectiveUserId = mEffectiveUserId;
            mPendingLockCheck = LockPatternChecker.checkCredential(mLockPatternUtils,
                    LockscreenCredential.createPin(mInput), localEffectiveUserId,
                    new LockPatternChecker.OnCheckCallback() {
                        @Override
                        public void onChecked(boolean matched, int timeoutMs) {
                            // Cleared first so that onPause no longer treats the check as pending.
                            mPendingLockCheck = null;
                            onPasswordChecked(matched, timeoutMs, localEffectiveUserId);
                        }
                    });
        }
    }

    /**
     * Plays the dots' failure animation and, when it ends, resets the digit count so that a new
     * PIN can be typed.
     */
    private Runnable mFailedAnimatorRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG,"mFailedAnimatorRunnable run");
            Animator failedAnimator = mColorSimpleLock.getFailedAnimator();
            failedAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mInputPsdNum = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            failedAnimator.start();
        }
    };

    /**
     * Waits for the last dot's morph before shaking. If the last digit came 100 ms ago, the delay
     * is 230 - 100 = 130 ms; after 230 ms or more it runs at once. A negative elapsed time is
     * treated as 0.
     */
    private void startInputWrongAnimation() {
        long now = System.currentTimeMillis();
        long duration = now - mAnimatorStartTime;
        if (duration < 0) {
            Log.w(TAG,"startInputWrongAnimation duration=" + 0);
            duration = 0;
        }
        long delay = 0;
        if (duration < MORPHING_LINE_TO_CIRCLE_TIME) {
            delay = MORPHING_LINE_TO_CIRCLE_TIME - duration;
        }
        Log.d(TAG, "startInputWrongAnimation dealy=" + delay + " duration=" + duration);
        mHandler.postDelayed(mFailedAnimatorRunnable, delay);
    }


    /**
     * On a match it records click statistics, then either enables the night update and closes the
     * activity (launch source 1, or the delay box checked) or starts the install. On no match it
     * shakes the dots and either shows the wrong-PIN text or, when timeoutMs is positive, stores a
     * lockout deadline and starts the countdown.
     */
    private void onPasswordChecked(boolean matched, int timeoutMs, int userId) {
        OppoLog.d(TAG, "onPasswordChecked matched=" + matched + " timeoutMs=" + timeoutMs);
        if (matched) {
            CommonUtil.uploadButtonClickData(getContext(), "57");
            if (mLaunchFrom == 1) {
                CommonUtil.processEnableNightUpdate(getContext());
                mActivity.finish();
            } else {
                if (mDelayToNight.isChecked()) {
                    CommonUtil.uploadButtonClickData(getContext(), "58");
                    CommonUtil.processEnableNightUpdate(getContext());
                    mActivity.finish();
                } else {
                    CommonUtil.processInstall(getContext());
                }
            }
        } else {
            if (timeoutMs > 0) {
                // The returned deadline is what handleAttemptLockout compares with
                // elapsedRealtime.
                long deadline = mLockPatternUtils.setLockoutAttemptDeadline(userId, timeoutMs);
                startInputWrongAnimation();
                handleAttemptLockout(deadline);
            } else {
                startInputWrongAnimation();
                updateStage(Stage.InputPasswordWrong);
            }
        }
    }

    /**
     * Deadline and now are both elapsed-realtime milliseconds, so the difference is the remaining
     * lockout in milliseconds. For example, 30000 gives a timer ticking every second through about
     * 30, 29, and so on; a deadline already past does nothing.
     */
    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long secondsRemaining = (elapsedRealtimeDeadline - elapsedRealtime);
        if (secondsRemaining > 0) {
            mLockInput = true;
            updateStage(Stage.InputPasswordWrongFive);
            mCountdownTimer = new CountDownTimer(secondsRemaining, COUNTDOWN_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mLockInput = true;
                    // Integer division truncates, so 29999 ms shows as 29.
                    mSecondsCountdown = (int) (millisUntilFinished / 1000);
                    updateStage(Stage.InputPasswordWrongFive);
                }

                @Override
                public void onFinish() {
                    onCountDownFinish();
                }
            }.start();
        }
    }

    /**
     * The lockout is over: input is re-enabled and the user's haptic feedback setting is restored
     * on the keyboard.
     */
    private void onCountDownFinish() {
        mLockInput = false;
        updateStage(Stage.InputPassword);
        mNumericKeyboard.setTactileFeedbackEnabled(LockScreenUtil.isTactileFeedbackEnabled(mActivity));
    }
}
