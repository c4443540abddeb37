package com.oppo.ota.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.UpdateServer;

/** The server envelope: a request the server can open, and the server's replies opened again. */
@RunWith(RobolectricTestRunner.class)
public class OTAStrategyEnvelopeTest {

    @Test
    public void requestAndReplyRoundTrip() throws Exception {
        JSONObject request = new JSONObject().put("otaVersion", "PAFM00_11.A.05_0050_202012171729");
        JSONObject sent = OTAStrategy.createEncryptJsonObject(request);
        assertEquals("4", sent.getString("version"));
        assertEquals(request.toString(), UpdateServer.open(sent.getString("params")));

        JSONObject reply = new JSONObject().put("resultCode", 1).put("modules", "[]");
        String resps = UpdateServer.seal(reply.toString());
        assertEquals(reply.toString(),
                OTAStrategy.createDecryptJsonObject(new JSONObject().put("resps", resps)).toString());
        // a push message carries the bare envelope, or plain JSON that is taken as it is
        assertEquals(reply.toString(), OTAStrategy.createDecryptJsonFromString(resps).toString());
        assertEquals(reply.toString(), OTAStrategy.createDecryptJsonFromString(reply.toString()).toString());
    }

    @Test
    public void tamperedReplyIsRejected() throws Exception {
        String resps = UpdateServer.seal(new JSONObject().put("resultCode", 1).toString());
        // four Base64 characters (three bytes) cut out: the ciphertext no longer fills whole blocks
        String tampered = resps.substring(0, 8) + resps.substring(12);
        assertThrows(JSONException.class,
                () -> OTAStrategy.createDecryptJsonObject(new JSONObject().put("resps", tampered)));
        assertNull(OTAStrategy.createDecryptJsonFromString(tampered));
    }
}
