/* Stand-in for the vendor WebView extension's H5ThemeHelper: gives a web page the system's
 * dark/light theme. When followSystem is set and the WebView's configuration is in night mode,
 * the page is darkened (WebSettings force-dark); otherwise it is shown as is. */
package com.heytap.webview.extension.theme;

import android.content.res.Configuration;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class H5ThemeHelper {

    @SuppressWarnings("deprecation")
    public static void initTheme(WebView webView, boolean followSystem) {
        boolean night = (webView.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        webView.getSettings().setForceDark(followSystem && night
                ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
    }
}
