package com.oppo.ota.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.oppo.ota.util.EncrypTools.AesEncryptUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.launcher.AppLauncher;

/** The server envelope: a request the server can open, and the server's replies opened again. */
@RunWith(RobolectricTestRunner.class)
public class OTAStrategyEnvelopeTest {

    @Test
    public void requestAndReplyRoundTrip() throws Exception {
        JSONObject request = new JSONObject().put("otaVersion", "PAFM00_11.A.05_0050_202012171729");
        JSONObject sent = OTAStrategy.createEncryptJsonObject(request);
        assertEquals("4", sent.getString("version"));
        String params = sent.getString("params");
        int cut = params.length() - 15;
        String opened = AesEncryptUtils.decrypt(params.substring(0, cut),
                AesEncryptUtils.generateKey(params.substring(cut)));
        assertEquals(request.toString(), opened);

        JSONObject reply = new JSONObject().put("resultCode", 1).put("modules", "[]");
        String resps = AppLauncher.serverEnvelope(reply.toString());
        assertEquals(reply.toString(),
                OTAStrategy.createDecryptJsonObject(new JSONObject().put("resps", resps)).toString());
        // a push message carries the bare envelope, or plain JSON that is taken as it is
        assertEquals(reply.toString(), OTAStrategy.createDecryptJsonFromString(resps).toString());
        assertEquals(reply.toString(), OTAStrategy.createDecryptJsonFromString(reply.toString()).toString());
    }

    @Test
    public void tamperedReplyIsRejected() throws Exception {
        String resps = AppLauncher.serverEnvelope(new JSONObject().put("resultCode", 1).toString());
        // four Base64 characters (three bytes) cut out: the ciphertext no longer fills whole blocks
        String tampered = resps.substring(0, 8) + resps.substring(12);
        assertThrows(JSONException.class,
                () -> OTAStrategy.createDecryptJsonObject(new JSONObject().put("resps", tampered)));
        assertNull(OTAStrategy.createDecryptJsonFromString(tampered));
    }
}
