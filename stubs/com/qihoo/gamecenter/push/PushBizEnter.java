// Stand-in for the host app's push message handler: logs what it is handed.
package com.qihoo.gamecenter.push;

import android.content.Context;
import android.util.Log;

public class PushBizEnter {
    public void handleMessage(Context context, String pushId, String content, boolean fromPush) {
        Log.d("PushBizEnter", "handleMessage context:" + context + " pushid:" + pushId + " content:" + content
                + " fromPush:" + fromPush);
    }
}
