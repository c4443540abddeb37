package com.oppo.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.oppo.ota.util.CommonUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Job 36: startQueryAppointment over OTAService's binder asks the server's Appointment endpoint
 *  and hands its status to the registered observer. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppointmentQueryTest {
    private static File sPackages;
    private static UpdateServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sPackages = Files.createTempDirectory("ota-packages").toFile();
        sServer = new UpdateServer(sPackages, 0);
        AppLauncher.useServer(sServer);
    }

    @Test
    public void queryReachesServerAndObserverGetsStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher.setDeviceState(app);
        AppLauncher.newProcess(app);
        OTAService service = AppLauncher.startOtaService(app);
        IOTAUICtrl ctrl = IOTAUICtrl.Stub.asInterface(service.onBind(new Intent(app, OTAService.class)));
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        ctrl.registerAppointmentObserver(new IAppointmentObserver.Stub() {
            @Override
            public void appointmentResult(String result) {
                results.add(String.valueOf(result));
            }
        });

        ctrl.startQueryAppointment();
        assertEquals("0", poll(results));
        assertEquals(CommonUtil.getGUID(app), sServer.received.get(0).body.getString("guid"));

        // the server now lists this device as booked
        Files.write(new File(sPackages, "appointments.txt").toPath(), CommonUtil.getGUID(app).getBytes());
        ctrl.startQueryAppointment();
        assertEquals("1", poll(results));

        // no server: the observer still hears, with no status
        sServer.stop();
        ctrl.startQueryAppointment();
        assertEquals("null", poll(results));
        assertTrue(sServer.received.stream().allMatch(r -> r.type.equals("Appointment")));
    }

    private static String poll(LinkedBlockingQueue<String> results) throws Exception {
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            AppLauncher.idle(Duration.ofMillis(100));
        }
        return results.poll(1, TimeUnit.SECONDS);
    }
}
