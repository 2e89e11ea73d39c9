/*
 * Drives the push broadcast receiver through Robolectric by sending each push action as a
 * broadcast and running the main looper. It then checks the effects through three channels: the
 * application context recorded by PushSdkWorker, the log lines written by the stubbed host
 * handlers (read back through ShadowLog by tag), and the package-scoped updateUI broadcasts. The
 * binder test routes AIDL calls through real Parcel marshalling. It also checks that calls fall
 * back to a registered default implementation when the target binder does not handle them.
 */
package com.qihoo.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;


import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.cx.ICheckInterface;
import com.qihoo.pushsdk.cx.ILocalInterface;
import com.qihoo.pushsdk.cx.QPushReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    /**
     * Robolectric's application; every broadcast in these tests is sent through it and recorded by
     * its shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // logged() searches all output for a tag, so clearing here keeps earlier output from
        // satisfying or breaking a later assertion.
        ShadowLog.clear();
    }

    /**
     * The message goes under the "key_message" extra only when non-null, so the connect test can
     * send a bare action.
     */
    private void deliver(String action, PushMessageModel msg) {
        Intent intent = new Intent(action);
        if (msg != null) {
            intent.putExtra("key_message", msg);
        }
        app.sendBroadcast(intent);
        // A sent broadcast stays queued until the main looper runs, so without this idle the
        // receiver would not have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getBroadcastIntents also holds the test's own sent intents, so only the updateUI action is
     * kept; texts come back in send order, and every such intent must be limited to this package.
     */
    private List<String> updates() {
        List<String> texts = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".action.updateUI").equals(intent.getAction())) {
                assertEquals(app.getPackageName(), intent.getPackage());
                texts.add(intent.getStringExtra("msg"));
            }
        }
        return texts;
    }

    /**
     * Joins each message for the tag with a trailing newline; gives "" when nothing was logged
     * under it, which the negative tests compare against.
     */
    private String logged(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void passThroughMessageGoesToHostAndUpdatesUi() {
        PushMessageModel msg = new PushMessageModel();
        msg.messageId = "42";
        msg.content = "hello";
        msg.messageSource = "qpush";
        deliver(QPushReceiver.ACTION_PASS_THROUGH_MESSAGE, msg);

        assertSame(app, PushSdkWorker.getContext());
        // The stub PushBizEnter logs pushid, content and fromPush, so this checks the receiver
        // handed over messageId "42", content "hello" and true.
        assertTrue(logged("PushBizEnter").contains("pushid:42 content:hello fromPush:true"));
        assertEquals(1, updates().size());
        assertTrue(updates().get(0).contains("content:hello"));
    }

    @Test
    public void notificationClickHandsJsonContentToHandler() {
        PushMessageModel msg = new PushMessageModel();
        msg.messageId = "7";
        msg.content = "{\"url\":\"https://example.org/p\"}";
        deliver("key_on_extra", msg);
        assertTrue(logged("PushNotificationHandler").contains(
                "pushid:7 url:https://example.org/p pkg:" + app.getPackageName()));

        ShadowLog.clear();
        // PushInfo.parse gives null for text that is not a JSON object, and then the click must
        // not reach the handler at all.
        msg.content = "not json";
        deliver("key_on_extra", msg);
        assertEquals("", logged("PushNotificationHandler"));
    }

    @Test
    public void messageExtraOfAnotherTypeIsIgnored() {
        for (String action : new String[]{"key_on_extra", QPushReceiver.ACTION_PASS_THROUGH_MESSAGE}) {
            // The extra is a String rather than a PushMessageModel; both actions must drop it
            // without a log line or a UI update.
            app.sendBroadcast(new Intent(action).putExtra("key_message", "not a model"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("", logged("PushBizEnter") + logged("PushNotificationHandler"));
        assertEquals(0, updates().size());
    }

    @Test
    public void connectSetsPackageAsAlias() {
        deliver(QPushReceiver.ACTION_CONNECTED, null);
        List<String> updates = updates();
        assertEquals("onConnected", updates.get(0));
        // The alias is the package name, and the expected text has two spaces on each side of
        // "set-alias" and before "Success".
        assertEquals("qpush  set-alias :" + app.getPackageName() + "  Success", updates.get(1));
    }

    @Test
    public void tokenIsBroadcast() {
        PushMessageModel msg = new PushMessageModel();
        msg.messageSource = "qpush";
        msg.token = "tok-1";
        deliver(QPushReceiver.ACTION_TOKEN, msg);
        assertTrue(updates().get(0).contains("Token:tok-1"));
    }

    @Test
    public void binderCallsReachStubOrDefault() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // Each stub records its calls in one list, so the final assertion checks both what was
        // dispatched and in which order.
        final ICheckInterface.Stub check = new ICheckInterface.Stub() {
            public void check() {
                calls.add("check");
            }

            public void start(String activityName, String appInfo) {
                calls.add("start " + activityName + " " + appInfo);
            }
        };
        final ILocalInterface.Stub local = new ILocalInterface.Stub() {
            public void checkConn() {
                calls.add("checkConn");
            }

            public void sendMessage(long id, String text) {
                calls.add("send " + id + " " + text);
            }
        };
        // remote() hides the local interface, so asInterface must build a proxy and every argument
        // is written to and read back from a Parcel.
        ICheckInterface.Stub.asInterface(remote(check)).start("Main", "app");
        ICheckInterface.Stub.asInterface(remote(check)).check();
        ILocalInterface.Stub.asInterface(remote(local)).sendMessage(5L, "hi");
        ILocalInterface.Stub.asInterface(remote(local)).checkConn();

        // A plain Binder does not handle these transaction codes, so the AIDL proxies are expected
        // to fall back to these static default implementations.
        ICheckInterface.Stub.setDefaultImpl(new ICheckInterface.Default() {
            public void start(String activityName, String appInfo) {
                calls.add("default start " + activityName);
            }
        });
        ILocalInterface.Stub.setDefaultImpl(new ILocalInterface.Default() {
            public void sendMessage(long id, String text) {
                calls.add("default send " + text);
            }
        });
        ICheckInterface.Stub.asInterface(new Binder()).start("Other", "app");
        ILocalInterface.Stub.asInterface(new Binder()).sendMessage(6L, "bye");

        assertEquals("[start Main app, check, send 5 hi, checkConn, default start Other, default send bye]",
                calls.toString());
    }

    /** A binder in front of stub, as a remote process's binder looks: no local interface. */
    private static Binder remote(final Binder stub) {
        // No interface is attached to this binder, so queryLocalInterface finds nothing, the way
        // it does for a binder from another process.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                try {
                    return stub.transact(code, data, reply, flags);
                } catch (Exception e) {
                    // This override declares no checked exceptions, so the checked exception that
                    // transact can throw is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        };
    }
}
