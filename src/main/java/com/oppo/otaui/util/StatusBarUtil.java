/*
 * Makes the activity's window draw its content under a transparent status bar, and picks light or
 * dark system-bar icons from two boolean resources and the night-mode setting. The first flag call
 * replaces the decor view's flags, and each later call ORs onto what is already set, so the
 * night-mode check, which runs last, decides the light-status-bar flag.
 */
package com.oppo.otaui.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.oppo.ota.R;

public class StatusBarUtil {
    /**
     * 设置透明状态栏,黑色字体
     */
    public static void setStatusBarTransparentAndBlackFont(Activity activity){
        Window window = activity.getWindow();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // This call replaces every flag already on the decor view; all later calls read the
        // current value and add to it, so it must come first.
        window.getDecorView().setSystemUiVisibility(option);//设置View显示在状态栏的下面
        window.setStatusBarColor(Color.TRANSPARENT);//这里一定要设置状态栏的颜色为透明
        window.setNavigationBarColor(activity.getResources().getColor(R.color.navigation_bar_color));//设置下面虚拟导航栏不做特殊的显示

        boolean isNavigationLight = activity.getResources().getBoolean(R.bool.is_navigation_light);
        boolean isStatusWhite = activity.getResources().getBoolean(R.bool.is_status_white);
        View decor = activity.getWindow().getDecorView();
        // Without this flag the window does not paint the status and navigation bar colours set
        // above.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // A false resource asks for dark status-bar icons through the light-status-bar flag; true
        // only adds the layout-stable flag and leaves the icons light.
        if (!isStatusWhite) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (isNavigationLight){
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // 暗黑模式下设置为默认值
        if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) {
            // AND with the inverted flag removes light-status-bar even when the branch above set
            // it, so in night mode the icons stay light whatever the resource says; the
            // navigation-bar flag is left alone.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() &
                    ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
