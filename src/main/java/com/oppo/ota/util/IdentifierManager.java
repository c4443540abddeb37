/*
 * Supplies a device GUID. It first reads a cached value from shared preferences, then asks the
 * notification service through reflection and caches any non-empty reply, and finally falls back
 * to a constant. The service query refuses to run on the main thread, so a main-thread call gets
 * only the cached value or the fallback.
 */
package com.oppo.ota.util;

import android.app.INotificationManager;
import android.content.Context;
import android.os.Binder;
import android.os.Looper;
import android.os.ServiceManager;
import android.text.TextUtils;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;

import java.lang.reflect.Method;

public class IdentifierManager {

    public static String getGUID(Context context){
        String guid = null;
        AbstractSharePref sp = SharedPrefHelper.getHelper().getDefaultSharedPref();
        guid = sp.readString("openid_guid");
    
        if (TextUtils.isEmpty(guid)) {
            guid = getOpenid(context, "GUID");
            if (!TextUtils.isEmpty(guid)) {
                sp.writePref("openid_guid", guid);
            }
        }
        // Fall back to a fixed 64-character placeholder id
        if (TextUtils.isEmpty(guid)) {
            // The fallback is not cached, so a later call made off the main thread can still fetch
            // and store the service id.
            String str = new String(new char[64]);
            guid =  str.replace("\0","1");
        } 
        return guid;
    }
    
    private static String getOpenid(Context context, String id){
        if (Looper.getMainLooper().isCurrentThread()) {
            OppoLog.d("", "invokeGetGUIDMethod can not be called on the main thread,return null");
            return null;
        }
        String guid = null;
        try {
            INotificationManager nm = INotificationManager.Stub.asInterface(
                     ServiceManager.getService(Context.NOTIFICATION_SERVICE));
            // getOpenid takes the package name, the calling uid and the id kind. Any failure,
            // including a missing method, is logged and gives null.
            Method method = INotificationManager.class.getDeclaredMethod("getOpenid", String.class, int.class, String.class);
            guid = (String) method.invoke(nm, context.getPackageName(), Binder.getCallingUid(),id);
            OppoLog.d("IdentifierManager", "getOpenid = " + guid );
        } catch (Exception e) {
            e.printStackTrace();
            OppoLog.e("IdentifierManager", "getOpenid exception = " + e.toString());
        }

        return guid;
    }
}
