/*
 * Confirms the user's PIN or password before an update action goes ahead. The "isNumeric" argument
 * chooses between an on-screen numeric keyboard, which injects key events into the entry field,
 * and the system soft keyboard. Typing enables the complete menu item once the text reaches the
 * minimum length. Completing, from the menu item or an editor action, starts an asynchronous
 * LockPatternChecker check whose callback either carries out the update choice or clears the field
 * and shows an error. A failure that returns a timeout stores a lockout deadline, and a
 * CountDownTimer keeps input disabled and shows the remaining seconds; onResume rebuilds that
 * lockout from the stored deadline, because onPause cancels the timer and any pending check.
 */
package com.oppo.otaui.activity.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.internal.widget.LockPatternChecker;
import com.android.internal.widget.LockscreenCredential;
import com.color.support.widget.ColorEditText;
import com.color.support.widget.ColorNumericKeyboard;
import com.oppo.ota.R;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.otaui.util.LockScreenUtil;

/**
 * ConfirmLockPassword with a text field for entering a password
 */
public class ConfirmPasswordFragment extends ConfirmBaseFragment
        implements TextWatcher, TextView.OnEditorActionListener {

    private static final String TAG = ConfirmPasswordFragment.class.getName();
    //passeord min value
    private int mPasswordMinLength = 4;
    //passeord max value
    private int mPasswordMaxLength = 16;
    //passeord normal
    private static final int MIN_LENGTH = 4;
    //passeord normal
    private static final int MAX_LENGTH = 16;

    private TextView mTextHead;
    private TextView mWrongTips;

    private static final int[] M_KEYBOARD_NUM = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 0
    };
    private MenuItem mNextItem;
    private ColorEditText mPasswordEntry;
    private ColorNumericKeyboard mNumericKeyboard;
    /**
     * Set only from the "isNumeric" argument; it also decides whether the entered text is checked
     * as a PIN or as a password.
     */
    private boolean mUseNumericKeyboard;
    /**
     * True while a lockout countdown runs, and it stays true if the fragment pauses mid-countdown;
     * onWindowFocusChanged then leaves input disabled, and onResume resets the stage when no
     * deadline remains.
     */
    private boolean mLockInput = false;
    /** count down time */
    private static final int COUNTDOWN_TIME = 1000;
    /** deadline value*/
    private long mDeadline;
    /** time */
    private int mSecondsCountdown;
    /** timer */
    private CountDownTimer mCountdownTimer;

    public enum StageUI {
        /**
         * input password
         */
        InputPassword,
        /**
         * Wrong password entry
         */
        InputPasswordWrong,
        /**
         * Wrong password five times
         */
        InputPasswordWrongQuintic
    }
    /**
     * Chooses which branch updataUi applies; it changes only through updateStage and onCreate.
     */
    private StageUI mTipStage = StageUI.InputPassword;

    /**
     * Holds the last text submitted for checking, after the empty and minimum-length tests have
     * passed.
     */
    private String mPin;
    private boolean mSoftInputAlwaysHide = false;
    /**
     * Task of the credential check in flight, or null when none is pending; the check's callback
     * and onPause both set it back to null.
     */
    private AsyncTask<?, ?, ?> mPendingLockCheck;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The argument defaults to true when the key is missing, but with no arguments Bundle
            // at all the field keeps its default of false and the system keyboard is used.
            mUseNumericKeyboard = arguments.getBoolean("isNumeric", true);
        }

        if (mActivity != null) {
            final Window window = mActivity.getWindow();
            // With the numeric keyboard, the window is kept from working with the system input
            // method, so digits come only from the on-screen keys; otherwise the soft keyboard is
            // asked to show.
            if (mUseNumericKeyboard) {
                if (window != null) {
                    window.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }
            } else {
                if (window != null) {
                    window.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        }

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Each creation resets the bounds to 4 and 16; afterTextChanged and onEditorCompleted
        // compare against these fields.
        mPasswordMinLength = MIN_LENGTH;
        mPasswordMaxLength = MAX_LENGTH;

        mTipStage = StageUI.InputPassword;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.psd_menu_cancel);
        if (item != null) {
            item.setTitle(R.string.cancel);
        }
        // Next starts disabled and only afterTextChanged enables it, so an empty field cannot be
        // submitted from the menu.
        mNextItem = menu.findItem(R.id.psd_menu_next);
        //disable next to start with
        if (mNextItem != null) {
            mNextItem.setEnabled(false);
            // change the style of item
            mNextItem.setTitle(getResources().getString(R.string.lock_password_complete));
            mNextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.psd_menu_next:
                // Takes the same path as Done on the keyboard, so both routes check the credential
                // the same way.
                onEditorCompleted();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lock_password_layout, null);
        initView(view);
        String title = getString(R.string.new_app_label);
        CommonUtil.initToolbar(mActivity, view, title);
        return view;
    }

    private void initView(View view) {
        mTextHead = view.findViewById(R.id.headerText);
        mPasswordEntry = view.findViewById(R.id.password_entry);
        mWrongTips = view.findViewById(R.id.header_sub_tip);
        mWillUpdateAtNight = view.findViewById(R.id.tv_update_will);
        mBigVersionUpdateWarning = view.findViewById(R.id.tv_version_update_warning);
        mDelayToNight = view.findViewById(R.id.checkbox_update_delay);
        // A launch_from of 1 shows only the night-update notice; any other value shows the warning
        // and the delay checkbox, and onPasswordChecked reads that checkbox later.
        if (mLaunchFrom == 1) {
            mWillUpdateAtNight.setVisibility(View.VISIBLE);
        } else {
            mBigVersionUpdateWarning.setVisibility(View.VISIBLE);
            mDelayToNight.setVisibility(View.VISIBLE);
        }

        mNumericKeyboard = (ColorNumericKeyboard) view.findViewById(R.id.keyboard_num);
        if (mUseNumericKeyboard) {
            mNumericKeyboard.setVisibility(View.VISIBLE);
            mNumericKeyboard.setEnabled(true);
            mNumericKeyboard.setRightStyle(mNumericKeyboard.mDeleteStyle);
            mNumericKeyboard.setTactileFeedbackEnabled(LockScreenUtil.isTactileFeedbackEnabled(getContext()));
            // Each tap becomes a real key event on the entry, so the text watcher runs as it does
            // for typing; for example, digit 5 sends key code 12, which is KEYCODE_5.
            mNumericKeyboard.setOnClickItemListener(new ColorNumericKeyboard.OnClickItemListener() {
                @Override
                public void onClickNumber(int number) {
                    // KEYCODE_0 is 7, so digit n maps to key code 7 + n
                    LockScreenUtil.sendDownUpKeyEvents(mNumericKeyboard, 7 + number);
                }

                @Override
                public void onClickLeft() {
                }

                @Override
                public void onClickRight() {
                    // The right-hand key sends DEL, which removes one character from the entry.
                    LockScreenUtil.sendDownUpKeyEvents(mNumericKeyboard, KeyEvent.KEYCODE_DEL);
                }
            });
            mNumericKeyboard.requestFocus();
        } else {
            mNumericKeyboard.setVisibility(View.GONE);
        }

        // The entry's own listeners drive both enabling Next and submitting from the keyboard.
        mPasswordEntry.addTextChangedListener(this);
        mPasswordEntry.setOnEditorActionListener(this);

        updateView();
    }

    private void updateView() {
        mTextHead.setText(R.string.input_password);
        mTextHead.setVisibility(View.VISIBLE);
        mWrongTips.setText("");
        mWrongTips.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A deadline of 0 means no lockout is stored for this user, so the entry can take focus at
        // once.
        mDeadline = mLockPatternUtils.getLockoutAttemptDeadline(mEffectiveUserId);
        if (mDeadline == 0) {
            mPasswordEntry.requestFocus();
        }

        Log.i(TAG, "deadline = " + mDeadline + " mLockInput = " + mLockInput);

        // A stored deadline restarts the countdown, because onPause cancelled the earlier timer.
        // If the deadline has cleared but mLockInput is still set, the countdown was cut off by a
        // pause, so the screen is returned to normal input.
        if (mDeadline != 0) {
            handleAttemptLockout(mDeadline);
        } else if(mLockInput) {
            mLockInput = false;
            updateStage(StageUI.InputPassword);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCountdownTimer != null) {
            Log.i(TAG, "onPause");
            // The timer is not resumed later; onResume starts a fresh one from the stored
            // deadline.
            mCountdownTimer.cancel();
        }

        if (mPendingLockCheck != null) {
            // The pending check is dropped so that no result is handled while paused, and the
            // field is cleared so a later check can start.
            mPendingLockCheck.cancel(false);
            mPendingLockCheck = null;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Authenticate when the user hits Done or Next on the keyboard
        if (actionId == EditorInfo.IME_NULL
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            onEditorCompleted();
            return true;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // For example, with bounds 4 and 16, three characters keep Next disabled and four enable
        // it.
        int length = s.length();

        // The wrong-password tip hides while the text is under the maximum length; at 16 or more
        // characters its visibility is left as it was.
        if (length < mPasswordMaxLength) {
            if (mWrongTips != null) {
                mWrongTips.setVisibility(View.INVISIBLE);
            }
        }

        if (mNextItem != null) {
            if (length < mPasswordMinLength) {
                mNextItem.setEnabled(false);
            } else {
                mNextItem.setEnabled(true);
            }
        }
    }

    /**
     * Every stage change goes through here, so the field and the UI never disagree.
     */
    private void updateStage(StageUI stage) {
        mTipStage = stage;
        updataUi();
    }

    /**
     * InputPassword re-enables input and resets the texts. InputPasswordWrong only shows the tip
     * and leaves input as it is. InputPasswordWrongQuintic disables input and rewrites the header
     * only while more than 0 seconds remain, so the last header text stays on the final tick.
     */
    public void updataUi() {
        Log.i(TAG, "updataUi() mTipStage = " + mTipStage);
        if (mTipStage == StageUI.InputPassword) {
            setKeyboardEnable(true);
            updateView();
        } else if (mTipStage == StageUI.InputPasswordWrong) {
            mWrongTips.setText(getString(R.string.password_confirm_wrong));
            mWrongTips.setVisibility(View.VISIBLE);
        } else if (mTipStage == StageUI.InputPasswordWrongQuintic) {
            setKeyboardEnable(false);
            if (mSecondsCountdown > 0) {
                mTextHead.setText(getString(R.string.failed_attempts_five_times_countdown,
                        mSecondsCountdown));
            }
            mWrongTips.setText("");
            mWrongTips.setVisibility(View.VISIBLE);
        }
    }

    private void setKeyboardEnable(boolean enable) {
        // When this flag is set, the entry's enabled state and the input method are both left
        // untouched.
        if (mSoftInputAlwaysHide) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (enable) {
            mPasswordEntry.setEnabled(true);
            mPasswordEntry.requestFocus();
            // requestFocus just ran, so the current focus is normally the entry, and the soft
            // keyboard opens for it.
            imm.showSoftInput(getActivity().getCurrentFocus(), 0);
        } else {
            // The soft keyboard is hidden before the entry loses focus and is disabled, so nothing
            // can be typed during a lockout.
            imm.hideSoftInputFromWindow(mPasswordEntry.getWindowToken(), 0);
            mPasswordEntry.clearFocus();
            mPasswordEntry.setEnabled(false);
        }
    }

    private void onEditorCompleted() {
        Log.i(TAG, "onEditorCompleted");
        String attemptPassword = mPasswordEntry.getText().toString();
        // Empty text or text shorter than the minimum is ignored without any error shown, which
        // covers the editor-action path that Next's disabled state cannot guard.
        if (TextUtils.isEmpty(attemptPassword)) {
            Log.d(TAG, "input is empty");
            return;
        }

        if (attemptPassword.length() < mPasswordMinLength) {
            return;
        }

        mPin = attemptPassword;

        // Only one check runs at a time; a newer submission cancels the older task before it is
        // replaced.
        if (mPendingLockCheck != null) {
            mPendingLockCheck.cancel(false);
        }
        // The user id is copied so that the callback reports the lockout against the user that was
        // checked, even if the field changes meanwhile.
        final int localEffectiveUserId = mEffectiveUserId;
        mPendingLockCheck = LockPatternChecker.checkCredential(mLockPatternUtils,
                mUseNumericKeyboard ? LockscreenCredential.createPin(mPin) : LockscreenCredential.createPassword(mPin),
                localEffectiveUserId, new LockPatternChecker.OnCheckCallback() {
                    @Override
                    public void onChecked(boolean matched, int timeoutMs) {
                        // The field is cleared before the result is handled so that a new check is
                        // not blocked.
                        mPendingLockCheck = null;
                        onPasswordChecked(matched, timeoutMs, localEffectiveUserId);
                    }
                });
    }

    private void onPasswordChecked(boolean matched, int timeoutMs, int effectiveUserId) {
        if (matched) {
            CommonUtil.uploadButtonClickData(getContext(), "57");
            // When launch_from is 1, a match enables the night update and closes the screen.
            // Otherwise a ticked delay checkbox does the same, and an unticked one starts
            // processInstall without finishing the activity here.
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
            // on a wrong password clear the entered text
            Editable digits = mPasswordEntry.getText();
            // A positive timeout stores the deadline in LockPatternUtils, so onResume finds it
            // again after a pause. With no timeout, the text is cleared and only the
            // wrong-password tip is shown.
            if (timeoutMs > 0) {
                long deadline =
                        mLockPatternUtils.setLockoutAttemptDeadline(
                                effectiveUserId, timeoutMs);
                if (digits != null) {
                    digits.clear();
                }
                handleAttemptLockout(deadline);
            } else {
                if (digits != null) {
                    digits.clear();
                }
                updateStage(StageUI.InputPasswordWrong);
            }
        }
    }

    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // This is a difference of SystemClock.elapsedRealtime values in milliseconds; for example,
        // a deadline 30000 ms ahead gives 30000.
        long secondsInFuture = (elapsedRealtimeDeadline - elapsedRealtime);
        Log.d(TAG, "handleAttemptLockout " + secondsInFuture);

        // Only a deadline still in the future locks input; one that has already passed changes
        // nothing and is only logged.
        if (secondsInFuture > 0) {
            mLockInput = true;
            updateStage(StageUI.InputPasswordWrongQuintic);
            // The timer ticks every 1000 ms, and each tick redraws the header with whole seconds:
            // 29500 ms left shows 29. onFinish then restores normal input.
            mCountdownTimer = new CountDownTimer(secondsInFuture, COUNTDOWN_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mLockInput = true;
                    mSecondsCountdown = (int) (millisUntilFinished / 1000);
                    updataUi();
                }

                @Override
                public void onFinish() {
                    onCountDownFinish();
                }
            }.start();
        } else {
            Log.w(TAG, "handleAttemptLockout invalid mills " + secondsInFuture);
        }

    }

    private void onCountDownFinish() {
        // mLockInput is cleared before the stage changes, so later focus changes can enable the
        // keyboard again.
        mLockInput = false;
        updateStage(StageUI.InputPassword);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // While a lockout countdown runs, focus changes do not re-enable input.
        if (!mLockInput) {
            setKeyboardEnable(hasFocus);
        }
    }

}
