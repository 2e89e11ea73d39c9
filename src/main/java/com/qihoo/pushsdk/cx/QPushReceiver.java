/*
 * A base broadcast receiver that routes push-service intents by action to abstract callbacks that
 * a subclass implements. Every receive first stores the application context in PushSdkWorker, even
 * when the intent is null or has no action. The connect and disconnect actions need no payload.
 * The five other actions are dispatched only when the "key_message" extra is a PushMessageModel,
 * and an unknown action is dropped silently.
 */
package com.qihoo.pushsdk.cx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.PushSdkWorker;

/**
 * Receives the push service's broadcasts and hands each to its callback, with the
 * PushMessageModel that the intent carries in "key_message".
 */
public abstract class QPushReceiver extends BroadcastReceiver {
    /**
     * Actions are compared by exact string, so a sender must use these constants; PushClientAgent
     * sends ACTION_SET_ALIAS with its package set to the app.
     */
    public static final String ACTION_CONNECTED = "com.qihoo.pushsdk.action.CONNECTED";
    public static final String ACTION_DISCONNECTED = "com.qihoo.pushsdk.action.DISCONNECTED";
    public static final String ACTION_PASS_THROUGH_MESSAGE = "com.qihoo.pushsdk.action.PASS_THROUGH_MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.qihoo.pushsdk.action.NOTIFICATION_CLICKED";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.qihoo.pushsdk.action.NOTIFICATION_ARRIVED";
    public static final String ACTION_TOKEN = "com.qihoo.pushsdk.action.TOKEN";
    public static final String ACTION_SET_ALIAS = "com.qihoo.pushsdk.action.SET_ALIAS";
    public static final String KEY_MESSAGE = "key_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Placed before the null checks, so even an empty broadcast refreshes the stored context.
        PushSdkWorker.setContext(context.getApplicationContext());
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_CONNECTED.equals(action)) {
            onConnected(context);
            return;
        }
        if (ACTION_DISCONNECTED.equals(action)) {
            onDisconnected(context);
            return;
        }
        // A missing extra gives null, which fails the instanceof check, so a message action
        // without a payload never reaches its callback.
        Serializable extra = intent.getSerializableExtra(KEY_MESSAGE);
        if (!(extra instanceof PushMessageModel)) {
            return;
        }
        PushMessageModel msg = (PushMessageModel) extra;
        if (ACTION_PASS_THROUGH_MESSAGE.equals(action)) {
            onReceivePassThroughMessage(context, msg);
        } else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            onNotificationMessageClicked(context, msg);
        } else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, msg);
        } else if (ACTION_TOKEN.equals(action)) {
            onToken(context, msg);
        } else if (ACTION_SET_ALIAS.equals(action)) {
            onSetAlias(context, msg);
        }
    }

    public abstract void onConnected(Context context);

    public abstract void onDisconnected(Context context);

    public abstract void onReceivePassThroughMessage(Context context, PushMessageModel msg);

    public abstract void onNotificationMessageClicked(Context context, PushMessageModel msg);

    @Deprecated
    public abstract void onNotificationMessageArrived(Context context, PushMessageModel msg);

    public abstract void onToken(Context context, PushMessageModel msg);

    /**
     * From PushClientAgent, msg carries alias, aliasSuccess (the result of the preferences commit)
     * and messageSource "qpush"; after unsetAlias the alias is "".
     */
    public abstract void onSetAlias(Context context, PushMessageModel msg);
}
