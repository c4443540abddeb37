/*
 * Builds a name-to-method table by reflection and sends bridge messages through it. The
 * constructor keeps each public static method of JSCommandMethod whose parameters are exactly
 * WebViewWrapper, JSONObject and JSCallback. call splits a message into sid, method name and JSON
 * arguments, then invokes the matching method with a callback tied to that sid. Results reach the
 * page only through the callback, so call returns an empty string on every path.
 */
package com.oppo.otaui.web.js;

import android.text.TextUtils;

import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.web.WebViewWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Java half of the page bridge: the page calls prompt("rainbow://<class>:<sid>/<method>?<json>"),
 * and the matching static method of JSCommandMethod answers through a JSCallback with that sid.
 */
public class JSCallJava {

    private static final String TAG = "JSCallJava";
    private static final String SCHEME = "rainbow://";

    private HashMap<String, Method> mMethodsMap = new HashMap<>();

    public JSCallJava() {
        // getDeclaredMethods lists only methods declared on JSCommandMethod itself, not inherited
        // ones.
        for (Method method : JSCommandMethod.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // The exact parameter check lets the invoke in call pass its three arguments without
            // an argument mismatch.
            if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())
                    && types.length == 3 && types[0] == WebViewWrapper.class
                    && types[1] == JSONObject.class && types[2] == JSCallback.class) {
                mMethodsMap.put(method.getName(), method);
            }
        }
    }

    public String call(WebViewWrapper web, String message) {
        if (TextUtils.isEmpty(message) || !message.startsWith(SCHEME)) {
            OppoLog.e(TAG, "call() not a bridge message");
            return "";
        }
        String rest = message.substring(SCHEME.length());
        int query = rest.indexOf('?');
        String params = (query < 0) ? null : rest.substring(query + 1);
        String path = (query < 0) ? rest : rest.substring(0, query);
        int slash = path.indexOf('/');
        String authority = (slash < 0) ? path : path.substring(0, slash);
        // Without a slash the method name is empty, which finds no map entry and answers method
        // not found.
        String methodName = (slash < 0) ? "" : path.substring(slash + 1);
        int colon = authority.indexOf(':');
        // Without a colon the sid is empty, and the callback still answers under it.
        String sid = (colon < 0) ? "" : authority.substring(colon + 1);

        JSONObject args;
        // A missing or malformed query falls back to an empty object, because the catch covers any
        // exception thrown while parsing.
        try {
            args = new JSONObject(params);
        } catch (Exception e) {
            args = new JSONObject();
        }

        // The callback is built before the lookup, so an unknown method still answers the page
        // under the same sid.
        JSCallback callback = new JSCallback(web, sid);
        Method method = mMethodsMap.get(methodName);
        if (method == null) {
            OppoLog.e(TAG, "call() method not found: " + methodName);
            callback.apply(false, "method not found", null);
            return "";
        }
        try {
            // The receiver is null because only static methods were mapped. An exception thrown
            // inside the method arrives wrapped and is answered as call failed.
            method.invoke(null, web, args, callback);
        } catch (Exception e) {
            OppoLog.e(TAG, "call() " + methodName + " Exception: " + e);
            callback.apply(false, "call failed", null);
        }
        return "";
    }
}
