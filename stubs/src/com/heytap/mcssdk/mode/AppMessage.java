/* Stand-in for the push SDK's AppMessage: an app (notification) message, carrying its content string. */
package com.heytap.mcssdk.mode;

public class AppMessage {
    private final String mContent;

    public AppMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
