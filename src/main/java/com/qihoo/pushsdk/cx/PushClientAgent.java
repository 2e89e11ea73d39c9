package com.qihoo.pushsdk.cx;

import android.content.Context;
import android.content.Intent;

import com.qihoo.manufacturer.PushMessageModel;

/**
 * Sets the app's push alias. No push server is reached: the alias is kept in the app's preferences
 * and the outcome comes back to the app's receiver as the push service reports it, a set-alias
 * broadcast.
 */
public class PushClientAgent {
    public static final String MESSAGE_SOURCE = "qpush";
    private static final PushClientAgent instance = new PushClientAgent();

    public static PushClientAgent getInstance() {
        return instance;
    }

    public void setAlias(Context context, String alias) {
        boolean success = context.getSharedPreferences("qpush", Context.MODE_PRIVATE).edit()
                .putString("alias", alias).commit();
        reportAlias(context, alias, success);
    }

    public void unsetAlias(Context context) {
        boolean success = context.getSharedPreferences("qpush", Context.MODE_PRIVATE).edit()
                .remove("alias").commit();
        reportAlias(context, "", success);
    }

    private void reportAlias(Context context, String alias, boolean success) {
        PushMessageModel msg = new PushMessageModel();
        msg.alias = alias;
        msg.aliasSuccess = success;
        msg.messageSource = MESSAGE_SOURCE;
        Intent intent = new Intent(QPushReceiver.ACTION_SET_ALIAS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(QPushReceiver.KEY_MESSAGE, msg);
        context.sendBroadcast(intent);
    }
}
