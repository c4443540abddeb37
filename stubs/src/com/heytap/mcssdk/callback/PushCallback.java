/* Stand-in for the push SDK's PushCallback: the answers to PushManager requests. */
package com.heytap.mcssdk.callback;

import com.heytap.mcssdk.mode.SubscribeResult;

import java.util.List;

public interface PushCallback {
    void onRegister(int resultCode, String registerId);

    void onUnRegister(int resultCode);

    void onGetAliases(int resultCode, List<SubscribeResult> list);

    void onSetAliases(int resultCode, List<SubscribeResult> list);

    void onUnsetAliases(int resultCode, List<SubscribeResult> list);

    void onSetUserAccounts(int resultCode, List<SubscribeResult> list);

    void onUnsetUserAccounts(int resultCode, List<SubscribeResult> list);

    void onGetUserAccounts(int resultCode, List<SubscribeResult> list);

    void onSetTags(int resultCode, List<SubscribeResult> list);

    void onUnsetTags(int resultCode, List<SubscribeResult> list);

    void onGetTags(int resultCode, List<SubscribeResult> list);

    void onGetPushStatus(int resultCode, int status);

    void onSetPushTime(int resultCode, String pushTime);

    void onGetNotificationStatus(int resultCode, int status);
}
