/*
 * Checks the install-check page, which asks for the lock-screen PIN before an install. setUp
 * starts the app with a four-digit PIN lock. open() asks OTAStrategy to jump to the page, checks
 * that the started intent targets this activity and builds the activity from that intent. enter()
 * taps digits on the page's keypad, and each test reads the outcome from the activities the app
 * starts or the alarms it sets.
 */
package com.oppo.otaui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.widget.LockscreenCredential;
import com.oppo.ota.R;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.otaui.activity.fragment.ConfirmPinFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.device.ShadowLockPatternUtils;
import stubs.launcher.AppLauncher;

/** Install-check page: the lock-screen PIN is confirmed before a big-version install. */
@RunWith(RobolectricTestRunner.class)
public class OtaInstallCheckActivityTest {
    private Application mApp;
    /**
     * Kept so a test can drive the lifecycle, as the pause-and-resume test does.
     */
    private ActivityController<OtaInstallCheckActivity> mController;
    private OtaInstallCheckActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = AppLauncher.startApp();
        ShadowLockPatternUtils.setLock(LockscreenCredential.createPin("1234"));
        Settings.System.putInt(mApp.getContentResolver(), "PASSWORD_LENGTH", 4); // as the device records a PIN
    }

    /**
     * from is passed through to jumpToOtaCheckPage unchanged. With 0, the right PIN starts an
     * immediate install; with 1, it arms a night install.
     */
    private View open(int from) {
        OTAStrategy.jumpToOtaCheckPage(mApp, from);
        // getNextStartedActivity also removes the intent from the queue, so later checks see only
        // what the page itself starts.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(OtaInstallCheckActivity.class.getName(), started.getComponent().getClassName());
        mController = Robolectric.buildActivity(OtaInstallCheckActivity.class, started).setup();
        mActivity = mController.get();
        return ((ConfirmPinFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).requireView();
    }

    /** Taps the digits on the page's keypad. */
    private static void enter(View page, String pin) {
        ViewGroup keyboard = page.findViewById(R.id.keyboard_num);
        // Each digit is compared with the label of every key in every row, so the keypad's layout
        // and key order do not matter. A digit with no matching key is skipped without a tap.
        for (char digit : pin.toCharArray()) {
            for (int r = 0; r < keyboard.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) keyboard.getChildAt(r);
                for (int k = 0; k < row.getChildCount(); k++) {
                    if (String.valueOf(digit).equals(((TextView) row.getChildAt(k)).getText().toString())) {
                        row.getChildAt(k).performClick();
                    }
                }
            }
        }
    }

    @Test
    public void wrongPinShowsErrorAndRightPinInstalls() throws Exception {
        View page = open(0);
        TextView tip = page.findViewById(R.id.header_sub_tip);

        // 1235 differs from the lock only in its last digit. A single wrong try stays below the
        // five failed attempts in a row that trigger throttling.
        enter(page, "1235");
        AppLauncher.waitFor(() -> mApp.getString(R.string.password_confirm_wrong).equals(tip.getText().toString()));
        // A wrong PIN must start no activity.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the shake that reopens input
        enter(page, "1234");
        // Peeking leaves the intent queued, so the next line can take it and inspect it.
        AppLauncher.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent install = shadowOf(mApp).getNextStartedActivity();
        // The intent is resolved rather than compared by class name, so an implicit intent that
        // resolves to the main screen also passes.
        assertEquals(EntryActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(install, 0).activityInfo.name);
        assertTrue(install.getBooleanExtra("install_immediately", false));
    }

    /** The screen goes off right after the last digit: on return the PIN is still checked. */
    @Test
    public void pinCheckCancelledByPauseRunsOnResume() throws Exception {
        View page = open(0);
        enter(page, "1234");
        // Pausing right after the last digit and then resuming must still complete the check. The
        // wait passes once any activity is started.
        mController.pause().resume();
        AppLauncher.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
    }

    @Test
    public void fromNightPromptRightPinArmsNightInstall() throws Exception {
        View page = open(1);
        enter(page, "1234");
        // From the night prompt, the page finishes instead of starting an install; the delayed
        // auto-install alarm is what the right PIN leaves behind.
        AppLauncher.waitFor(mActivity::isFinishing);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertNotNull(AppLauncher.alarmFor(mApp, "oppo.intent.action.OTA_DELAY_AUTO_INSTALL"));
    }
}
