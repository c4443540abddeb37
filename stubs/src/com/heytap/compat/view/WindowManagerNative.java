/* Stand-in for the vendor compat library's WindowManagerNative: vendor window flags. Its one
 * setting, letting a window swallow the Home and Menu keys, has no counterpart in stock Android
 * (the system always handles Home), so it is only logged and the LayoutParams stay unchanged. */
package com.heytap.compat.view;

import android.util.Log;
import android.view.WindowManager;

public class WindowManagerNative {

    public static class LayoutParamsNative {
        public static int IGNORE_HOME_MENU_KEY = 1;

        public static void setHomeAndMenuKeyState(WindowManager.LayoutParams params, int state) {
            Log.d("WindowManagerNative", "setHomeAndMenuKeyState " + state + " for " + params.getTitle()
                    + ": not available on this system");
        }
    }
}
