package com.oppo.otaui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.oppo.ota.R;
import com.oppo.ota.service.OTAService;
import com.oppo.otaui.activity.fragment.FragmentBusy;
import com.oppo.otaui.activity.fragment.FragmentLoading;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Issues 4 and 5: the main screen over a bound OTAService, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EntryActivityTest {
    private static UpdateServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppLauncher.startSampleServer();
    }

    /** Opens the main screen by its action; its query goes to OTAService through a binder proxy
     *  (every call marshalled in a Parcel) and the hasUpdate answer turns the page to the update. */
    @Test
    public void mainScreenQueriesServiceAndShowsUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher.setDeviceState(app);
        IBinder local = AppLauncher.startOtaService(app).onBind(new Intent(app, OTAService.class));
        // a binder that is not the stub itself, as a service in another process looks to the client
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OTAService.class), remote);

        Activity activity = start(app, "com.oppo.ota.MAIN", EntryActivity.class);
        assertTrue(shown(activity) instanceof FragmentLoading);
        assertTrue(shown(activity).getView().isShown());

        for (int i = 0; i < 100 && !(shown(activity) instanceof FragmentBusy); i++) {
            AppLauncher.idle(Duration.ofMillis(200));
        }
        assertEquals(1, sServer.received.stream().filter(r -> r.type.equals("Query_Update")).count());
        assertTrue(shown(activity) instanceof FragmentBusy);
        assertTrue(shown(activity).getView().isShown());
    }

    /** Opens the settings screen by its action: its switch rows show with their titles; the
     *  operator group is removed for an operator other than Movistar. */
    @Test
    public void settingsScreenShowsItsSwitches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher.setDeviceState(app);
        Activity activity = start(app, "oppo.intent.action.Ota_Feature_Select", OtaFeatureSelectActivity.class);
        String texts = texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(texts, texts.contains(app.getString(R.string.pref_at_night_title)));
        assertTrue(texts, texts.contains(app.getString(R.string.auto_download_show)));
        assertTrue(texts, texts.contains(app.getString(R.string.pref_appointment_title)));
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ((AppCompatActivity) activity)
                .getSupportFragmentManager().getFragments().get(0);
        assertNull(settings.findPreference("oppo_operator"));
    }

    /** Starts the activity the action resolves to, as the system would. */
    private static Activity start(Application app, String action, Class<? extends Activity> expected) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        assertEquals(expected.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_place);
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.isShown() && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
