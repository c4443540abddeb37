/*
 * Opens the recruit page activity after storing a recruit id in the default shared preferences,
 * then finds its WebView. It calls two bridge methods the way the page would, through the chrome
 * client's onJsPrompt. call() waits until the WebView loads the onComplete script for that sid and
 * cuts the JSON answer out of it. It checks that the status code is 0 before returning the data
 * part.
 */
package com.oppo.otaui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.launcher.AppLauncher;

/** The recruit page, opened from the settings entry, gets its parameters and the device's
 *  OTA state through the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentActivityTest {

    @Test
    public void pageGetsWebParmsAndOtaInfoThroughCallback() throws Exception {
        Application app = AppLauncher.startApp();
        // Written before the activity starts, so getOtaInfo can return it as recruitId.
        SharedPrefHelper.getHelper().getDefaultSharedPref().writePref("record_recruitId", "R-42");
        // the intent of the settings screen's appointment entry
        Intent entry = new Intent().setClassName("com.oppo.ota", AppointmentActivity.class.getName());
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class, entry).setup().get();
        // Drains the main looper so the page's WebView exists before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = AppLauncher.findWebView(activity.getWindow().getDecorView());

        // Distinct sids 11 and 12 make each wait match only its own answer, because the last
        // loaded URL is matched by prefix.
        JSONObject parms = call(web, "11", "getWebParms");
        assertEquals(CommonUtil.getGUID(app), parms.getString("clientOpenId"));
        assertEquals("6.1", parms.getString("appVersion"));

        JSONObject info = call(web, "12", "getOtaInfo");
        assertEquals(AppLauncher.DEVICE_VERSION, info.getString("otaVersion"));
        assertEquals("R-42", info.getString("recruitId"));
    }

    /** What the page's prompt() does; returns the data of the successful answer for that sid. */
    private static JSONObject call(WebView web, String sid, String method) throws Exception {
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "https://recruit.example/",
                "rainbow://RainbowBridge:" + sid + "/" + method + "?{}", "", new JsPromptResult(result -> { }));
        String prefix = "javascript:RainbowBridge.onComplete(\"" + sid + "\", ";
        AppLauncher.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
        String url = shadowOf(web).getLastLoadedUrl();
        // The script ends with the two characters ");". Dropping the prefix and those two
        // characters leaves only the JSON object; for example, onComplete("11", {...}); yields
        // {...}.
        JSONObject answer = new JSONObject(url.substring(prefix.length(), url.length() - 2));
        assertEquals(0, answer.getJSONObject("status").getInt("code"));
        return answer.getJSONObject("data");
    }
}
