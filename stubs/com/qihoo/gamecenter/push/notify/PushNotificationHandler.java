// Stand-in for the host app's notification click handler: logs what it is handed.
package com.qihoo.gamecenter.push.notify;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushNotificationHandler {
    public void handleClick(Context context, Intent intent, boolean fromPush) {
        Log.d("PushNotificationHandler", "handleClick pushid:" + intent.getStringExtra("pushid")
                + " url:" + intent.getStringExtra("push.webview.url")
                + " pkg:" + intent.getStringExtra("push.notification.pkg.pname"));
    }
}
