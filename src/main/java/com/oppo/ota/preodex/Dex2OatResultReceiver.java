/*
 * Reacts to the system's dex2oat-finished broadcast by starting ThirdAppDex2OatService with a
 * force_delete flag and the action for removing third-party odex files. When running as a
 * secondary user it kills its own process first.
 */
package com.oppo.ota.preodex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;

public class Dex2OatResultReceiver extends BroadcastReceiver {
	private static final String ACTION_SYSTEM_DEX2OAT_FINISH = "oppo.intent.action.SYSTEM_DEX2OAT_FINISH";
	public static final String TAG = "Dex2OatResultReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The process is killed before the action is looked at, so a secondary user never reaches
		// the service start.
		if (CommonUtil.isPhoneInSecondaryUser()) {
			OppoLog.d(TAG, "isPhoneInSecondaryUser,killMyProcess!! ");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		if (ACTION_SYSTEM_DEX2OAT_FINISH.equals(intent.getAction())) {
			processSystemDex2OatFinish(context);
		}
	}

	/**
	 * Targets the service by class and sets the action on that intent, so the service must tell
	 * this request apart by its action and extra.
	 */
	private void processSystemDex2OatFinish(Context context) {
		Intent service = new Intent(context, ThirdAppDex2OatService.class);
		service.putExtra("force_delete", true);
		service.setAction("com.oppo.ota.intent.action.REMOVE_THIRD_APP_ODEX");
		context.startService(service);
	}


}
