/*
 * Sends OTA commands to another component by packing arguments into a Bundle and passing it to a
 * content provider's call method, with one method-name constant for each kind of request: running
 * a strategy, uploading DCS data, and reading or writing shared preferences. Map payloads are
 * wrapped in SerializableMap so they can travel inside the Bundle. The
 * callOta/callDcs/callRead/callWrite methods call through the ContentResolver on
 * OTAExportUiProvider.CONTENT_URI and let exceptions reach the caller. The callTo variants acquire
 * a client on OTAExportUiProviderItem.CONTENT_URI, catch any failure and return null instead. The
 * single instance holds no per-call state.
 */
package com.oppo.ota.db;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.oppo.ota.util.OppoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * 用于ota发送指令给ota_export使用
 */
public class OtaConnectHelper implements Serializable {
    /**
     * Each constant is passed as the method argument of the provider call, so the receiver picks
     * the action from it.
     */
    public static final String DCS_METHOD = "callDcsUploadInterface";              // 上传dcs数据
    public static final String STRATEGY_METHOD = "callOtaStrategyInterface";        // 进行策略执行
    public static final String READ_SP_METHOD = "callReadFromSharedPreference";     // 读指定类型的指定key
    public static final String WRITE_SP_METHOD = "callWriteToSharedPreference";     // 写指定类型指定key

    private static final String TAG = "OtaConnectHelper";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private volatile static OtaConnectHelper mSpHelper;

    public static OtaConnectHelper getInstance() {
        if (mSpHelper == null) {
            synchronized (OtaConnectHelper.class) {
                if (mSpHelper == null) {
                    mSpHelper = new OtaConnectHelper();
                }
            }
        }
        return mSpHelper;
    }

    private OtaConnectHelper() {

    }

    /**
     * 触发策略使用
     *
     * @param context         可为application context
     * @param strategyName    策略名
     * @param strategySession 策略执行的时候要使用的数据
     */
    public Bundle callOtaStrategyInterface(Context context, String strategyName,
                                           Map<String, Object> strategySession) {
        // A null strategy name returns null without contacting the provider.
        if (strategyName == null) {
            return null;
        }
        Bundle extras = new Bundle();
        extras.putString("STRATEGY_NAME", strategyName);
        if (strategySession != null) {
            // putAll copies the session entries, so later edits to the caller's map do not change
            // this request.
            SerializableMap map = new SerializableMap();
            map.getStrategyMap().putAll(strategySession);
            extras.putSerializable("STRATEGY_SESSION", map);
        }
        OppoLog.d(TAG, "try to call ota strategy, the trans data[extras]: " + extras.toString());
        // Exceptions from the resolver call are not caught here and reach the caller.
        Bundle result = context.getContentResolver().call(OTAExportUiProvider.CONTENT_URI,
                STRATEGY_METHOD, null, extras);
        return result;
    }

    /**
     * 具备上报数据功能，上报数据通过Map封装
     *
     * @param context 可为application context
     * @param eventID 上报的事件类型
     * @param dcsMap  上报数据信息
     */
    public Bundle callDcsUploadInterface(Context context, String eventID,
                                         Map<String, String> dcsMap) {
        if (eventID == null) {
            return null;
        }
        Bundle extras = new Bundle();
        extras.putString("DCS_EVENT_ID", eventID);
        // An empty map is treated like null, and the DCS_EVENT_DATA key is omitted. setDcsMap
        // keeps the caller's map by reference rather than copying it.
        if (dcsMap != null && dcsMap.size() > 0) {
            SerializableMap data = new SerializableMap();
            data.setDcsMap(dcsMap);
            extras.putSerializable("DCS_EVENT_DATA", data);
        }
        OppoLog.d(TAG, "try to upload ota dcs data, the trans data[extras]: " + extras.toString());
        Bundle result = context.getContentResolver().call(OTAExportUiProvider.CONTENT_URI,
                DCS_METHOD, null, extras);
        return result;
    }

    /**
     * 用于get操作
     *
     * @param context   可为application context
     * @param spType    要读取的目标sharepref的类型
     * @param kvTypeArr 每一项为key和类型的拼接，形如 key#类型（见appendKeyAndValueType），可传入多个
     */
    public Bundle callReadFromSharedPreference(Context context, int spType, String... kvTypeArr) {
        // A call with no key entries returns null and makes no provider call.
        if (kvTypeArr == null || kvTypeArr.length == 0) {
            return null;
        }
        Bundle extras = new Bundle();
        // OP_TYPE is 1 for reads, and both write methods send 2.
        extras.putInt("OP_TYPE", 1);
        extras.putInt("SP_TYPE", spType);
        // putStringArrayList takes an ArrayList, and Arrays.asList returns a fixed-size list of
        // another class, so the entries are copied into a new ArrayList.
        ArrayList<String> kvTypeList = new ArrayList<>(Arrays.asList(kvTypeArr));
        // Each entry is expected in key#type form, for example appendKeyAndValueType("a", "b")
        // gives "a#b".
        extras.putStringArrayList("SP_KEY_VALUE_TYPE", kvTypeList);
        OppoLog.d(TAG, "try to read from ota sp, the trans data[extras]: " + extras.toString());
        Bundle result = context.getContentResolver().call(OTAExportUiProvider.CONTENT_URI,
                READ_SP_METHOD, null, extras);
        return result;
    }

    /**
     * 用于存入单一值
     *
     * @param context 可为application context
     * @param spType  键值对要存入的目标sharepref的类型
     * @param key     存入的key
     * @param value   存入的value
     */
    public Bundle callWriteToSharedPreference(Context context, int spType, String key, Object value) {
        // There is no null check on key or value, and both go into the HashMap as given.
        Bundle extras = new Bundle();
        extras.putInt("OP_TYPE", 2);
        extras.putInt("SP_TYPE", spType);
        SerializableMap spMap = new SerializableMap();
        spMap.putKeyAndValueForSp(key, value);
        extras.putSerializable("SP_KEY_AND_VALUE", spMap);
        OppoLog.d(TAG, "try to write ota sp, the trans data[extras]: " + extras.toString());
        Bundle result = context.getContentResolver().call(OTAExportUiProvider.CONTENT_URI,
                WRITE_SP_METHOD, null, extras);
        return result;
    }

    /**
     * Bulk form of the single-value write: every entry of values is copied into the
     * SerializableMap's preference map, and all of them are sent as one request.
     */
    public Bundle callWriteToSharedPreference(Context context, int spType, Map<String, Object> values) {
        Bundle extras = new Bundle();
        extras.putInt("OP_TYPE", 2);
        extras.putInt("SP_TYPE", spType);
        SerializableMap spMap = new SerializableMap();
        spMap.getSpMap().putAll(values);
        extras.putSerializable("SP_KEY_AND_VALUE", spMap);
        OppoLog.d(TAG, "try to write ota sp, the trans data[extras]: " + extras.toString());
        Bundle result = context.getContentResolver().call(OTAExportUiProvider.CONTENT_URI,
                WRITE_SP_METHOD, null, extras);
        return result;
    }

    /**
     * Sends the same request as callOtaStrategyInterface, but through an acquired client whose
     * failures are turned into a null result.
     */
    public Bundle callToOtaStrategyInterface(Context context, String strategyName,
                                             Map<String, Object> strategySession) {
        if (strategyName == null) {
            return null;
        }
        Bundle extras = new Bundle();
        extras.putString("STRATEGY_NAME", strategyName);
        if (strategySession != null) {
            SerializableMap map = new SerializableMap();
            map.getStrategyMap().putAll(strategySession);
            extras.putSerializable("STRATEGY_SESSION", map);
        }
        OppoLog.d(TAG, "try to call ota strategy, the trans data[extras]: " + extras.toString());
        // An unstable client means a crash in the provider's process shows up here as an exception
        // instead of also ending this process.
        ContentProviderClient client = context.getContentResolver().
                acquireUnstableContentProviderClient(OTAExportUiProviderItem.CONTENT_URI);
        Bundle result;
        try {
            // If no provider could be acquired, requireNonNull throws inside the try, so the catch
            // below makes the method return null instead of throwing.
            result = Objects.requireNonNull(client).call(STRATEGY_METHOD, null, extras);
        } catch (Exception e) {
            // Only the message is logged, so callers cannot tell a failed call from a provider
            // that returned null.
            OppoLog.d(TAG, e.getMessage());
            result = null;
        } finally {
            if (client != null) {
                // The client is released on every path that acquired one, including after an
                // exception.
                client.release();
            }
        }
        return result;
    }

    /**
     * Works like callDcsUploadInterface, with the same client acquisition, catch-to-null and
     * release steps as callToOtaStrategyInterface.
     */
    public Bundle callToDcsUploadInterface(Context context, String eventID,
                                           Map<String, String> dcsMap) {
        if (eventID == null) {
            OppoLog.d(TAG, "eventId is null!");
            return null;
        }
        Bundle extras = new Bundle();
        extras.putString("DCS_EVENT_ID", eventID);
        if (dcsMap != null && dcsMap.size() > 0) {
            SerializableMap data = new SerializableMap();
            data.setDcsMap(dcsMap);
            extras.putSerializable("DCS_EVENT_DATA", data);
        }
        OppoLog.d(TAG, "try to upload ota dcs data, the trans data[extras]: " + extras.toString());
        ContentProviderClient client = context.getContentResolver().
                acquireUnstableContentProviderClient(OTAExportUiProviderItem.CONTENT_URI);
        Bundle result;
        try {
            result = Objects.requireNonNull(client).call(DCS_METHOD, null, extras);
        } catch (Exception e) {
            OppoLog.d(TAG, e.getMessage());
            result = null;
        } finally {
            if (client != null) {
                client.release();
            }
        }
        return result;
    }

    /**
     * Builds a read key for callReadFromSharedPreference. For example, "count" and "x" give
     * "count#x", and an empty or null key or type gives null.
     */
    public static String appendKeyAndValueType(String key, String type) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(type)) {
            return null;
        }
        return key + "#" + type;
    }

}
