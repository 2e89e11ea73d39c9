/*
 * Receives push events from its base receiver and passes them on. Connection changes, token and
 * alias results are turned into text and rebroadcast inside the app through sendMessage.
 * Pass-through messages and notification clicks are handed to the plugin host through
 * ApkPluggingManager when isPluginCanWork() is true; otherwise they are handled in-process by
 * PushBizEnter or PushNotificationHandler. Every callback does its work only when
 * SDKVersion.SDK_NEW_VERSION_CODE is at least 752. Once connected, the app's package name is
 * registered as the alias.
 */
package com.qihoo.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.push.PushBizEnter;
import com.qihoo.gamecenter.push.notify.PushNotificationHandler;
import com.qihoo.gamecenter.push.notify.data.PushInfo;
import com.qihoo.gamecenter.sdk.common.SDKVersion;
import com.qihoo.gamecenter.sdk.common.log.LogUtil;
import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.cx.PushClientAgent;
import com.qihoo.pushsdk.cx.QPushReceiver;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.util.ArrayList;

public class QPushMessageReceiver extends QPushReceiver {
	private static final String TAG = "QPushMessageReceiver";
	/**
	 * onReceive treats an intent as a notification click when its action equals this value; the
	 * field is public and non-final, so other code can read it or replace it.
	 */
	public static String KEY_NOTIFICATION_CLICKED = "key_on_extra";
	/**
	 * Created by the first pass-through message that is handled in-process, then reused for every
	 * later message.
	 */
	private PushBizEnter mBizEnter = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base receiver sees every intent first, before the version gate and the null check
		// below.
		super.onReceive(context, intent);
		if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
			if (null == intent)
				return;

			String action = intent.getAction();
			LogUtil.d(TAG, "QPushMessageReceiver onReceive action:" + action);
			if (KEY_NOTIFICATION_CLICKED.equals(action)) {
				try {
					// The click intent carries the message as a serializable extra named
					// "key_message"; if the extra has another type, the cast throws, and the catch
					// below only logs it.
					PushMessageModel msg = (PushMessageModel) intent.getSerializableExtra("key_message");
					if (msg != null) {
						onExtra(context, msg);
					}
				} catch (Exception ex) {
					LogUtil.d(TAG, "notification click failed: " + ex);
				}
			}
		}
	}

	@Override
	public void onConnected(Context context) {
		if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
			sendMessage(context, "onConnected");
			LogUtil.d(TAG, "QPushMessageReceiver onConnected");
			
			try{
				// The app's own package name becomes the alias, and an empty name clears the alias
				// instead; any failure is only logged, so the connect callback itself does not
				// throw.
				String pkg = context.getPackageName();
				if (!TextUtils.isEmpty(pkg)) {
					PushClientAgent.getInstance().setAlias(context, pkg);
				}else {
					PushClientAgent.getInstance().unsetAlias(context);
				}
			}catch (Exception e){
				LogUtil.d(TAG, "alias failed: " + e);
			}
		}
	}

	@Override
	public void onDisconnected(Context context) {
		if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
			sendMessage(context, "onDisconnected");
			LogUtil.d(TAG, "QPushMessageReceiver onDisconnected");
		}

	}

	@Override
	public void onReceivePassThroughMessage(Context context, PushMessageModel msg) {
		if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {

			if (msg == null)
				return;

			String message = "接收到透传消息，开发者可自定义格式\n"
					+ "messageId:" + msg.messageId + "\n"
					+ "content:" + msg.content + "\n"
					+ "source:" + msg.messageSource;

			LogUtil.d(TAG, message);

			sendMessage(context, message);

			// The message is broadcast before this point, but a message with empty content goes no
			// further; only non-empty content is routed.
			String pushid = msg.messageId;
			String content = msg.content;

			if (!TextUtils.isEmpty(content)) {
				LogUtil.d("receiveMsg:", context.getPackageName() + ":" + pushid);

				// With a working plugin, the message goes to the host handler as the list [pushid,
				// content]; otherwise PushBizEnter handles it with PushSdkWorker's context rather
				// than the receiver's context.
				if (ApkPluggingManager.getInstance().isPluginCanWork()) {
					LogUtil.d(TAG, "接收到消息，发送给插件处理：" + pushid);

					ArrayList<Object> params = new ArrayList<Object>();
					params.add(pushid);
					params.add(content);
					// hand the push message over to the plugin host
					ApkPluggingManager
							.getInstance()
							.sendCommandToHostHandler(
									1,
									31,
									50007, params);
				} else {
					LogUtil.d(TAG, "接收到消息，发送给母体处理：" + pushid);

					if (mBizEnter == null)
						mBizEnter = new PushBizEnter();

					mBizEnter.handleMessage(
							PushSdkWorker.getContext(),
							pushid, content, true);
				}
			}
		}
	}

	@Override
	public void onNotificationMessageClicked(Context context, PushMessageModel msg) {
		if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
			String message = "接收到通知栏消息被点击\n"
					+ "messageId:" + msg.messageId + "\n"
					+ "title:" + msg.title + "\n"
					+ "description:" + msg.description + "\n"
					+ "source:" + msg.messageSource + "\n"
					+ "jumpData:" + msg.jumpData;

			LogUtil.d(TAG, message);
		}
	}

	@Override
    @Deprecated
	public void onNotificationMessageArrived(Context context, PushMessageModel msg) {
		if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
			String message = "接收到通知栏消息\n"
					+ "messageId:" + msg.messageId + "\n"
					+ "title:" + msg.title + "\n"
					+ "description:" + msg.description + "\n"
					+ "source:" + msg.messageSource + "\n"
					+ "jumpData:" + msg.jumpData;

			LogUtil.d(TAG, message);
		}
	}

	@Override
	public void onToken(Context context, PushMessageModel msg) {
		if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
			// The text starts with the message source and adds the token only when the token is
			// non-empty.
			String message = msg.messageSource;

			if (!TextUtils.isEmpty(msg.token)) {
				message += " \n 注册成功的Token:" + msg.token + "\n";
			}

			LogUtil.d(TAG, message);

			sendMessage(context, message);
		}
	}

	@Override
	public void onSetAlias(Context context, PushMessageModel msg) {
		if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
			// Example: source "S", alias "p", aliasSuccess true gives "S  set-alias :p  Success";
			// an empty alias with a failure gives "S  unset-alias   Fail".
			String message = msg.messageSource;

			if (TextUtils.isEmpty(msg.alias)) {
				message += "  unset-alias ";
			} else {
				message += "  set-alias :" + msg.alias;
			}

			if (msg.aliasSuccess) {
				message += "  Success";
			} else {
				message += "  Fail";
			}

			LogUtil.d(TAG, message);

			sendMessage(context, message);
		}
	}

	/**
	 * setPackage limits the broadcast to receivers in this app; listeners register for
	 * "<package>.action.updateUI" and read the text from the "msg" extra.
	 */
	private void sendMessage(Context context, String msg) {
		LogUtil.d("test_new_receive", "send_message:" + msg);

		Intent intent = new Intent();

		intent.setAction(context.getPackageName() + ".action.updateUI");
		intent.setPackage(context.getPackageName());
		intent.putExtra("msg", msg);
		context.sendBroadcast(intent);
	}

	/**
	 * Builds an intent from the clicked message holding the push id, the web view URL and the
	 * package name, then routes it the same way as a pass-through message: to the plugin host as
	 * [context, intent], or to PushNotificationHandler.handleClick. A missing id or missing
	 * content leaves the intent null, which is only logged; if PushInfo.parse returns null, the
	 * method returns without logging.
	 */
	public void onExtra(Context context, PushMessageModel msg) {
		if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
			LogUtil.d(TAG, "onExtra mesg.");

			Intent intent = null;

			if (msg != null && !TextUtils.isEmpty(msg.messageId) && !TextUtils.isEmpty(msg.content)) {
				LogUtil.d(TAG, "id:" + msg.messageId + ", content:" + msg.content);
				PushInfo info = PushInfo
						.parse(msg.messageId, msg.content);

				if (info == null) {
					return;
				}

				intent = new Intent();
				intent.putExtra("pushid", info.getPushId());
				intent.putExtra("push.webview.url", info.getWebViewUrl());
				intent.putExtra("push.notification.pkg.pname", context.getPackageName());
			}

			if (intent == null) {
				LogUtil.d(TAG, "intent  cannot  be  null.");
			} else {
				// SEND CMD
				if (ApkPluggingManager.getInstance().isPluginCanWork()) {
					LogUtil.d(TAG, "点击了通知栏，发送给插件进行处理");
					ArrayList<Object> params = new ArrayList<Object>();
					params.add(context);
					params.add(intent);

					ApkPluggingManager
							.getInstance()
							.sendCommandToHostHandler(
									1,
									31,
									50008, params);
				} else {
					LogUtil.d(TAG, "点击了通知栏，发送给母体进行处理");

					PushNotificationHandler handler = new PushNotificationHandler();
					handler.handleClick(context, intent,
							true);
				}
			}
		}
	}
}
