// Stand-in for the host's push notification data: the content of a push as a JSON object.
package com.qihoo.gamecenter.push.notify.data;

import org.json.JSONObject;

public class PushInfo {
    private final String pushId;
    private final JSONObject content;

    private PushInfo(String pushId, JSONObject content) {
        this.pushId = pushId;
        this.content = content;
    }

    /**
     * null when content is not a JSON object.
     */
    public static PushInfo parse(String pushId, String content) {
        try {
            return new PushInfo(pushId, new JSONObject(content));
        } catch (Exception e) {
            return null;
        }
    }

    public String getPushId() {
        return pushId;
    }

    public String getWebViewUrl() {
        return content.optString("url", "");
    }
}
