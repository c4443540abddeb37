/*
 * Sends two bridge messages to the recruit page's WebView: showToast with a message, and an
 * unknown command. It checks the toast text and the exact onComplete script each message loads. A
 * handled command answers code 0 with SUCCESS, and an unknown method answers code 1 with method
 * not found. prompt() idles the main looper so the answer is loaded before the assertions.
 */
package com.oppo.otaui.web.js;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.oppo.otaui.activity.AppointmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.launcher.AppLauncher;

/** A page's prompt message reaches a JSCommandMethod handler and the answer goes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class JSCallJavaTest {

    @Test
    public void pageMessageRunsCommandAndUnknownCommandFails() throws Exception {
        AppLauncher.startApp();
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = AppLauncher.findWebView(activity.getWindow().getDecorView());
        ShadowWebView shadow = shadowOf(web);

        prompt(web, "rainbow://RainbowBridge:7/showToast?{\"type\":\"toast\",\"msg\":\"hello\"}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:RainbowBridge.onComplete(\"7\", {\"status\":{\"code\":0,\"msg\":\"SUCCESS\"}});",
                shadow.getLastLoadedUrl());

        // Empty args are enough here, because the method name alone causes the failure.
        prompt(web, "rainbow://RainbowBridge:8/noSuchCommand?{}");
        assertEquals("javascript:RainbowBridge.onComplete(\"8\", {\"status\":{\"code\":1,\"msg\":\"method not found\"}});",
                shadow.getLastLoadedUrl());
    }

    /** What the page's prompt() does: the chrome client gets the message; the answer is posted. */
    private static void prompt(WebView web, String message) {
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "https://recruit.example/", message, "",
                new JsPromptResult(result -> { }));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
