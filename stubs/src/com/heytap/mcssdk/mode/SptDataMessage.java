/* Stand-in for the push SDK's SptDataMessage: a transparent data message, carrying its content string. */
package com.heytap.mcssdk.mode;

public class SptDataMessage {
    private final String mContent;

    public SptDataMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
