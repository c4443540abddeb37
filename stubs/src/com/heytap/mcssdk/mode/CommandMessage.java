/* Stand-in for the push SDK's CommandMessage: a command message, carrying its content string. */
package com.heytap.mcssdk.mode;

public class CommandMessage {
    private final String mContent;

    public CommandMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
