/*
 * Listener notified when the QcRilHook becomes ready or is disconnected.
 */
package com.oppo.ota.util.nvutil;

public interface IQcRilHookCallback
{
    public void onQcRilHookReady();
    public void onQcRilHookDisconnected();
}
