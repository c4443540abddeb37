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

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.oppo.ota.R;
import com.oppo.ota.service.OTAService;
import com.oppo.otaui.activity.fragment.FragmentBusy;
import com.oppo.otaui.activity.fragment.FragmentLoading;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** The main screen over a bound OTAService, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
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
        Application app = AppLauncher.startApp();
        IBinder local = AppLauncher.startOtaService(app).onBind(new Intent(app, OTAService.class));
        // a binder that is not the stub itself, as a service in another process looks to the client
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OTAService.class), remote);

        Activity activity = AppLauncher.startActivity(EntryActivity.class, new Intent("com.oppo.ota.MAIN"));
        assertTrue(shown(activity) instanceof FragmentLoading);
        assertTrue(shown(activity).getView().isShown());

        AppLauncher.waitFor(() -> shown(activity) instanceof FragmentBusy);
        assertEquals(1, sServer.received.stream().filter(r -> r.type.equals("Query_Update")).count());
        assertTrue(shown(activity).getView().isShown());
    }

    /** Opens the settings screen by its action: its switch rows show with their titles; the
     *  operator group is removed for an operator other than Movistar. */
    @Test
    public void settingsScreenShowsItsSwitches() throws Exception {
        Application app = AppLauncher.startApp();
        Activity activity = AppLauncher.startActivity(OtaFeatureSelectActivity.class,
                new Intent("oppo.intent.action.Ota_Feature_Select"));
        String texts = AppLauncher.screenTexts(activity);
        assertTrue(texts, texts.contains(app.getString(R.string.pref_at_night_title)));
        assertTrue(texts, texts.contains(app.getString(R.string.auto_download_show)));
        assertTrue(texts, texts.contains(app.getString(R.string.pref_appointment_title)));
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ((AppCompatActivity) activity)
                .getSupportFragmentManager().getFragments().get(0);
        assertNull(settings.findPreference("oppo_operator"));
    }

    private static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_place);
    }
}
