/*
 * Passes SCREEN_ON and TIME_TICK broadcasts to registered TickListeners as codes 2 and 3. register
 * also turns on a set of sensors and starts periodic cell and rotation collection. It creates a
 * ScreenTickReceiver that holds only a weak reference to this notifier. Each matching broadcast
 * submits one task per listener to a cached executor, so listeners run off the broadcast thread.
 * Listeners sit in a copy-on-write list, so addListener may run while a broadcast is iterating it.
 * Each method first asks PatchProxy.proxy and skips its body when the result reports isSupported.
 */
package com.qihoo.antispam.holmes.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.os.Build;

import com.qihoo.antispam.cell.ScannerHub;
import com.qihoo.antispam.cell.SensorCollector;
import com.qihoo.antispam.holmes.core.ExecutorHelper;
import com.qihoo.antispam.holmes.core.SafeRunnable;
import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class ScreenTickNotifier {
    /**
     * This array builds the IntentFilter in register and is checked again in onReceive. Every
     * entry needs a matching key in codes, or the unboxing in doWork throws NullPointerException.
     */
    private static final String[] actions = {"android.intent.action.SCREEN_ON", "android.intent.action.TIME_TICK"};
    private static final Map codes = new HashMap();
    public static ChangeQuickRedirect changeQuickRedirect;
    private final ExecutorService executor = ExecutorHelper.createCachedExecutor();
    private final List listeners = new CopyOnWriteArrayList();

    public interface TickListener {
        /**
         * Receives 2 for SCREEN_ON and 3 for TIME_TICK, taken from codes.
         */
        void onTick(int i);
    }

    private static class ScreenTickReceiver extends BroadcastReceiver {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * The registered receiver does not keep the notifier alive. Once the notifier is
         * collected, get() returns null and broadcasts are dropped.
         */
        private final WeakReference owner;

        public ScreenTickReceiver(ScreenTickNotifier screenTickNotifier) {
            this.owner = new WeakReference(screenTickNotifier);
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (PatchProxy.proxy(new Object[]{context, intent}, this, changeQuickRedirect, false, 179, new Class[]{Context.class, Intent.class}, Void.TYPE).isSupported) {
                return;
            }
            // Only the two listed actions pass this check. Any other action reaching the receiver
            // does nothing.
            List asList = Arrays.asList(ScreenTickNotifier.actions);
            final String action = intent.getAction();
            if (asList.contains(action)) {
                ScreenTickNotifier screenTickNotifier = (ScreenTickNotifier) this.owner.get();
                if (screenTickNotifier != null) {
                    // The loop walks a snapshot of the copy-on-write list. A listener added during
                    // the loop is not called for this broadcast.
                    for (final TickListener listener : (List<TickListener>) screenTickNotifier.listeners) {
                        // Each listener gets its own task, so a slow listener does not delay the
                        // others.
                        screenTickNotifier.executor.submit(new SafeRunnable() {
                            public static ChangeQuickRedirect changeQuickRedirect;

                            @Override
                            public int doWork() {
                                PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 180, new Class[0], Integer.TYPE);
                                if (proxy.isSupported) {
                                    return ((Integer) proxy.result).intValue();
                                }
                                // For a SCREEN_ON intent, codes yields 2 and the listener gets
                                // onTick(2).
                                listener.onTick(((Integer) ScreenTickNotifier.codes.get(action)).intValue());
                                return 0;
                            }
                        });
                    }
                }
            }
        }
    }

    public ScreenTickNotifier() {
    }

    static {
        // These keys must match the strings in actions exactly, or ticks for that action fail in
        // doWork.
        codes.put("android.intent.action.SCREEN_ON", 2);
        codes.put("android.intent.action.TIME_TICK", 3);
    }

    /**
     * Duplicates are not filtered. A listener added twice gets two tasks for each broadcast.
     */
    public void addListener(TickListener tickListener) {
        if (!PatchProxy.proxy(new Object[]{tickListener}, this, changeQuickRedirect, false, 177, new Class[]{TickListener.class}, Void.TYPE).isSupported) {
            this.listeners.add(tickListener);
        }
    }

    public void register(Context context) {
        if (!PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 178, new Class[]{Context.class}, Void.TYPE).isSupported) {
            IntentFilter intentFilter = new IntentFilter();
            for (String str : actions) {
                intentFilter.addAction(str);
            }
            ScreenTickReceiver screenTickReceiver = new ScreenTickReceiver(this);
            // Each call to register adds a separate receiver, so calling it twice delivers each
            // broadcast to every listener twice.
            context.registerReceiver(screenTickReceiver, intentFilter);
            // The SensorCollector comes from the per-context ScannerHub instance. The same
            // instance is looked up again for cell and rotation collection below.
            SensorCollector sensorCollector = ScannerHub.getInstance(context).getSensorCollector();
            sensorCollector.enableSensorDefault(Sensor.TYPE_ORIENTATION);
            sensorCollector.enableSensor(Sensor.TYPE_ACCELEROMETER, true);
            sensorCollector.enableSensor(Sensor.TYPE_MAGNETIC_FIELD, true);
            sensorCollector.enableSensorDefault(Sensor.TYPE_GRAVITY);
            sensorCollector.enableSensorDefault(Sensor.TYPE_ROTATION_VECTOR);
            sensorCollector.enableSensorDefault(Sensor.TYPE_PRESSURE);
            sensorCollector.enableSensorDefault(Sensor.TYPE_GYROSCOPE);
            sensorCollector.enableSensorDefault(Sensor.TYPE_PROXIMITY);
            // The step counter is turned on only from API level 19 up.
            if (Build.VERSION.SDK_INT >= 19) {
                sensorCollector.enableSensorDefault(Sensor.TYPE_STEP_COUNTER);
            }
            // The cell recorder and the rotation sampling both start with the same interval, 600000 ms.
            ScannerHub.getInstance(context).getCellInfoCollector().getCellRecorder().startPolling(600000);
            // The rotation sampling runs apart from the screen and tick broadcasts, so it goes on
            // even if no listener was added.
            ScannerHub.getInstance(context).getRotationCollector().startSampling(600000);
        }
    }
}
