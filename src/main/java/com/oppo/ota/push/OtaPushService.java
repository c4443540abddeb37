/*
 * Receives push messages through the push SDK's AppPushService callbacks and hands their content
 * to a background HandlerThread, where only SPT data messages are decrypted into JSON and passed
 * to OtaPushHelper. Each processMessage overload first calls its superclass. It then calls
 * dealWithThePushMessage, which tags an android Message with a what code for the message kind and
 * stores the content under PUSH_DATA. PushHandler reads that content back on the worker looper, so
 * decryption and parsing stay off the main thread. After handling a message with non-empty
 * content, the handler calls stopSelf.
 */
package com.oppo.ota.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.heytap.mcssdk.AppPushService;
import com.heytap.mcssdk.mode.AppMessage;
import com.heytap.mcssdk.mode.CommandMessage;
import com.heytap.mcssdk.mode.SptDataMessage;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class OtaPushService extends AppPushService {
    private static final String TAG = "OtaPushService";
    private static final String PUSH_DATA = "pushData";
    private OtaPushHelper mPushHelper;
    private HandlerThread mThread;
    private PushHandler mHandler;

    private static final int DEAL_PUSH_DATA_APP_MSG = 11;
    private static final int DEAL_PUSH_DATA_SPT_MSG = 12;
    private static final int DEAL_PUSH_DATA_COMMAND_MSG = 13;

    @Override
    public void onCreate() {
        super.onCreate();
        OppoLog.d(TAG, "OTApushService onCreate");
        // In a secondary user the process is killed before the helper, thread and handler are
        // created, so no push handling is set up there.
        if (CommonUtil.isPhoneInSecondaryUser()) {
            OppoLog.d(TAG, "isPhoneInSecondaryUser,killMyProcess!! ");
            Process.killProcess(Process.myPid());
            return;
        }

        mPushHelper = new OtaPushHelper(OtaPushService.this.getApplicationContext());
        // Background priority keeps the decrypt-and-parse work from competing with foreground
        // threads; the thread must be started before its looper can be handed to PushHandler.
        mThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mHandler = new PushHandler(mThread.getLooper(), OtaPushService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OppoLog.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void processMessage(Context context, AppMessage appMessage) {
        super.processMessage(context, appMessage);
        dealWithThePushMessage(appMessage.getContent(), appMessage);
    }

    @Override
    public void processMessage(Context context, SptDataMessage sptDataMessage) {
        super.processMessage(context, sptDataMessage);
        dealWithThePushMessage(sptDataMessage.getContent(), sptDataMessage);
    }

    @Override
    public void processMessage(Context context, CommandMessage commandMessage) {
        super.processMessage(context, commandMessage);
        dealWithThePushMessage(commandMessage.getContent(), commandMessage);
    }

    private void dealWithThePushMessage(String messageString, Object object) {
        OppoLog.d(TAG, "encryptString:" + messageString + " object: " + object.getClass());

        Message handlerMsg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(PUSH_DATA, messageString);

        // The what code is the only thing that carries the message type across threads; an object
        // of any other type returns below without posting, so nothing is queued for it.
        if (object instanceof AppMessage) {
            handlerMsg.what = DEAL_PUSH_DATA_APP_MSG;
        } else if (object instanceof SptDataMessage) {
            handlerMsg.what = DEAL_PUSH_DATA_SPT_MSG;
        } else if (object instanceof CommandMessage) {
            handlerMsg.what = DEAL_PUSH_DATA_COMMAND_MSG;
        } else {
            return;
        }

        handlerMsg.setData(bundle);
        mHandler.sendMessage(handlerMsg);
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            // quitSafely lets messages that are already due finish before the looper stops, so a
            // push being handled is not cut off mid-way.
            mThread.quitSafely();
        }
        super.onDestroy();
    }

    private class PushHandler extends Handler {
        /**
         * The weak reference lets the service be collected while messages are still queued;
         * handleMessage then drops the message.
         */
        private WeakReference<OtaPushService> mService;

        public PushHandler(Looper looper, OtaPushService service) {
            super(looper);
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OtaPushService service = mService.get();
            if (service == null) {
                return;
            }

            // A missing key and an empty string both read as "", and both end here, before
            // stopSelf is reached.
            String messageString = msg.getData().getString(PUSH_DATA, "");
            if (TextUtils.isEmpty(messageString)){
                OppoLog.d(TAG, "encryptString is empty, return!");
                return;
            }

            // APP and COMMAND messages, and any unknown code, are only logged;
            // DEAL_PUSH_DATA_SPT_MSG is the one case that reaches OTAStrategy and the helper.
            switch (msg.what) {
                case DEAL_PUSH_DATA_APP_MSG:
                default:
                    OppoLog.d(TAG, "this is not a spt msg!");
                    break;
                case DEAL_PUSH_DATA_COMMAND_MSG:
                    OppoLog.d(TAG, "this is not a spt msg!");
                    break;
                case DEAL_PUSH_DATA_SPT_MSG:
                    // Any exception from decryption or parsing is printed and swallowed, so
                    // control still falls through to stopSelf below.
                    try {
                        JSONObject jsonObject = OTAStrategy.createDecryptJsonFromString(messageString);
                        if(jsonObject != null){
                            OppoLog.d(TAG, "show the push json: " + jsonObject.toString());
                            mPushHelper.parserOtaPushJsonObject(jsonObject);
                        } else {
                            OppoLog.d(TAG, "json object is null!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Stops the service after each handled message; onDestroy then quits the worker
            // thread.
            service.stopSelf();
        }
    }
}
