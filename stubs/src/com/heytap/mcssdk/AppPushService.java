/* Stand-in for the push SDK's AppPushService: the service the SDK starts to deliver a push
 * message. onStartCommand hands the message carried by the intent to the matching processMessage
 * overload. Intent extras:
 *   "type"    int    EXTRA_TYPE: TYPE_APP (1) AppMessage, TYPE_SPT_DATA (2) SptDataMessage,
 *                    TYPE_COMMAND (3) CommandMessage
 *   "content" String EXTRA_CONTENT: the message content (getContent())
 * An intent without a known type delivers nothing. */
package com.heytap.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.mcssdk.mode.AppMessage;
import com.heytap.mcssdk.mode.CommandMessage;
import com.heytap.mcssdk.mode.SptDataMessage;

public class AppPushService extends Service {
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CONTENT = "content";
    public static final int TYPE_APP = 1;
    public static final int TYPE_SPT_DATA = 2;
    public static final int TYPE_COMMAND = 3;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String content = intent.getStringExtra(EXTRA_CONTENT);
            switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
                case TYPE_APP:
                    processMessage(this, new AppMessage(content));
                    break;
                case TYPE_SPT_DATA:
                    processMessage(this, new SptDataMessage(content));
                    break;
                case TYPE_COMMAND:
                    processMessage(this, new CommandMessage(content));
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Receivers override these; the base does nothing with the message. */
    public void processMessage(Context context, AppMessage appMessage) {
    }

    public void processMessage(Context context, SptDataMessage sptDataMessage) {
    }

    public void processMessage(Context context, CommandMessage commandMessage) {
    }
}
