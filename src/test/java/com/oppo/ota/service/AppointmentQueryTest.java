/*
 * Checks the appointment query through OTAService's control interface, against a server rooted at
 * a packages folder. The first query gets status 0. Writing this device's GUID to appointments.txt
 * makes the next query report 1, and stopping the server leaves the observer with a null status. A
 * queue filled by the observer carries each result back to the test thread in order.
 */
package com.oppo.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oppo.ota.util.CommonUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** startQueryAppointment over OTAService's binder asks the server's Appointment endpoint
 *  and hands its status to the registered observer. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentQueryTest {
    private static File sPackages;
    private static UpdateServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sPackages = AppLauncher.packagesFolder();
        sServer = AppLauncher.startServer(sPackages);
    }

    @Test
    public void queryReachesServerAndObserverGetsStatus() throws Exception {
        Application app = AppLauncher.startApp();
        IOTAUICtrl ctrl = AppLauncher.uiControl(AppLauncher.startOtaService(app));
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        ctrl.registerAppointmentObserver(new IAppointmentObserver.Stub() {
            @Override
            public void appointmentResult(String result) {
                // String.valueOf turns a null result into the text "null", which the no-server
                // case asserts.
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
        // All requests the server logged in this class must be Appointment requests.
        assertTrue(sServer.received.stream().allMatch(r -> r.type.equals("Appointment")));
    }

    /**
     * Blocks until the observer has queued a result, then takes the oldest, so each call consumes
     * exactly one answer.
     */
    private static String poll(LinkedBlockingQueue<String> results) throws Exception {
        AppLauncher.waitFor(() -> !results.isEmpty());
        return results.poll();
    }
}
