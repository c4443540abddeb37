/* Stand-in for the push SDK's PushManager: push registration. Push is supported when the app
 * declares a service extending AppPushService (messages reach it as intents, see AppPushService).
 * register answers onRegister(0, id) on the main thread, with a registration id derived from the
 * package, the app key and the device's ANDROID_ID (stable for this app on this device). */
package com.heytap.mcssdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.heytap.mcssdk.callback.PushCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    private static final PushManager sInstance = new PushManager();

    public static PushManager getInstance() {
        return sInstance;
    }

    public static boolean isSupportPush(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo service : services) {
                    if (AppPushService.class.isAssignableFrom(
                            Class.forName(service.name, false, context.getClassLoader()))) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return false;
        }
        return false;
    }

    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String registerId = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + appKey + "/" + androidId)
                .getBytes(StandardCharsets.UTF_8)).toString();
        new Handler(Looper.getMainLooper()).post(() -> callback.onRegister(0, registerId));
    }
}
