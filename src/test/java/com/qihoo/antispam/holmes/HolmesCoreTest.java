/*
 * Robolectric tests for core runtime pieces. These are permission-driven feature flags, the
 * TaskScheduler running tasks on a shared executor, screen and time-tick broadcasts plus sensor
 * registration, the battery receiver, and a JSONObject subclass that stores every key under a
 * prefix. Each test sets up state through Robolectric shadows (permissions, sensors, the main
 * looper, logs) and then asserts on what the code exposes. That includes the serialized flags,
 * logged throwables, listener registrations and JSON contents.
 */
package com.qihoo.antispam.holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.qihoo.antispam.cell.ScannerHub;
import com.qihoo.antispam.holmes.collector.BatteryReceiver;
import com.qihoo.antispam.holmes.core.ExecutorHelper;
import com.qihoo.antispam.holmes.core.FeatureFlags;
import com.qihoo.antispam.holmes.core.TaskScheduler;
import com.qihoo.antispam.holmes.monitor.PrefixedJSONObject;
import com.qihoo.antispam.holmes.monitor.ScreenTickNotifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class HolmesCoreTest {

    @Test
    public void featureFlagsFollowGrantedPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        FeatureFlags.init(app);
        // With no permissions granted, the first refresh reports no changed flags.
        assertEquals(Collections.emptyList(), FeatureFlags.refreshFlags());
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        // refreshFlags returns the indices whose value changed. Granting network-state permission
        // sets index 1, and an immediate second refresh returns nothing because no further change
        // occurred.
        assertEquals(Arrays.asList(1), FeatureFlags.refreshFlags());
        assertEquals(Collections.emptyList(), FeatureFlags.refreshFlags());
        // The serialized form has eleven comma-separated slots, and only index 1 is set here.
        assertEquals("0,1,0,0,0,0,0,0,0,0,0", FeatureFlags.serializeFlags());

        // parseFlags fills slots by position: "1" sets index 0, "0" clears index 1, and the
        // non-numeric "x" at index 2 ends up stored as 1.
        FeatureFlags.parseFlags("1,0,x");
        assertEquals("1,0,1,0,0,0,0,0,0,0,0", FeatureFlags.serializeFlags());
        shadowOf(app).denyPermissions("android.permission.ACCESS_NETWORK_STATE");
        // This refresh returns an empty list, yet the serialized flags become all zeros. The 1s
        // parsed into indices 0 and 2 are overwritten without being reported.
        assertEquals(Collections.emptyList(), FeatureFlags.refreshFlags());
        assertEquals("0,0,0,0,0,0,0,0,0,0,0", FeatureFlags.serializeFlags());
    }

    @Test
    public void schedulerRunsReadyTasksAndReportsErrors() throws Exception {
        // The latch waits for two onResult calls. Together with isReady stopping once runCount
        // reaches 2, this shows the task ran exactly twice even though its first run throws.
        final CountDownLatch results = new CountDownLatch(2);
        TaskScheduler.ScheduledTask task = new TaskScheduler.ScheduledTask() {
            protected int doWork() {
                if (runCount == 1) {
                    throw new IllegalStateException("first run fails");
                }
                return 0;
            }

            public boolean onResult(Object result) {
                results.countDown();
                return true;
            }

            public boolean isReady() {
                return runCount < 2;
            }
        };
        // A disabled task reports shouldRun false even though it is otherwise ready.
        task.setEnabled(false);
        assertFalse(task.shouldRun());
        task.setEnabled(true);
        TaskScheduler.addTask(task);
        TaskScheduler.start(5, ExecutorHelper.getSharedExecutor());
        assertTrue(results.await(5, TimeUnit.SECONDS));
        assertEquals(2, task.runCount);
        boolean reported = false;
        // The exception from the failing run must appear as a throwable logged under the "holmes"
        // tag; the scheduler keeps going rather than dying.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("holmes")) {
            reported |= item.throwable instanceof IllegalStateException;
        }
        assertTrue(reported);
    }

    @Test
    public void screenTicksReachListenersAndSensorsAreRegistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Sensors of types 1, 2 and 3 are registered with the shadow so the notifier has sensors
        // to attach its listener to.
        for (int type : new int[]{1, 2, 3}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        final BlockingQueue<Integer> ticks = new LinkedBlockingQueue<Integer>();
        ScreenTickNotifier notifier = new ScreenTickNotifier();
        notifier.addListener(new ScreenTickNotifier.TickListener() {
            public void onTick(int code) {
                ticks.add(code);
            }
        });
        notifier.register(app);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Broadcasts are delivered on the main looper, so it must be idled before the listener can
        // see the tick.
        shadowOf(Looper.getMainLooper()).idle();
        // A time-tick broadcast reaches listeners as code 3.
        assertEquals(Integer.valueOf(3), ticks.poll(5, TimeUnit.SECONDS));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // A screen-on broadcast reaches listeners as code 2.
        assertEquals(Integer.valueOf(2), ticks.poll(5, TimeUnit.SECONDS));

        // A single listener is expected to be registered on all three default sensors.
        SensorEventListener listener = shadowOf(sensors).getListeners().get(0);
        for (int type : new int[]{1, 2, 3}) {
            assertTrue(shadowOf(sensors).hasListener(listener, sensors.getDefaultSensor(type)));
        }
        assertFalse(ScannerHub.getInstance(app).getSensorCollector().enableSensorDefault(1));
    }

    @Test
    public void batteryReceiverWritesItsDefaultsForOtherActions() throws Exception {
        JSONObject info = new JSONObject();
        BatteryReceiver receiver = new BatteryReceiver(Arrays.asList("level"), info);
        // A battery-changed intent with no extras writes nothing into the JSON.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(0, info.length());
        // Any other action writes exactly one entry, with an empty key and an empty value.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(1, info.length());
        assertEquals("", info.get(""));
    }

    @Test
    public void prefixedJsonObjectWritesAndChecksUnderPrefix() throws Exception {
        // Keys are stored with a "j" prefix. has() takes the bare name, while the inherited
        // opt/get/getInt need the prefixed one.
        PrefixedJSONObject json = new PrefixedJSONObject();
        json.put("id", 5);
        json.put("on", true);
        // putOpt with a null value stores nothing, so has("none") is false.
        json.putOpt("none", null);
        // A null key is stored under "jnull", the prefix joined with the text "null".
        json.put(null, "x");
        json.putOpt("opt", "v");
        assertTrue(json.has("opt"));
        assertEquals("v", json.opt("jopt"));
        assertTrue(json.has("id"));
        assertFalse(json.has("none"));
        assertEquals(5, json.getInt("jid"));
        // Reading the bare key through the inherited opt misses, which shows the stored name
        // really is "jid".
        assertNull(json.opt("id"));
        assertEquals("x", json.get("jnull"));
    }
}
