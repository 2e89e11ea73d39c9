/*
 * Samples hardware sensors into per-type channels and hands the samples out either as flat lists
 * or as JSON. Each registered type gets a SensorChannel in the channels map, and all share one
 * listener. That listener routes each event to the channel for its type and then to the channels
 * that depend on it. Accelerometer and magnetic-field events are forwarded to the orientation
 * channel, which derives azimuth, pitch and roll from the latest values of both. A channel stores
 * a sample only when it is batched and more than its interval has passed since the last stored
 * one. Each sample is kept twice, as numbers for drainAllData and as JSON for collectJsonData, and
 * each drain clears only its own copy.
 */
package com.qihoo.antispam.cell;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorCollector extends CellCollectorBase {
    public static ChangeQuickRedirect changeQuickRedirect;
    // 记录获取到的各种传感器信息
    private Map channels;
    // 传感器管理对象
    private SensorManager sensorManager = null;
    private Context context;

    public SensorCollector(Context ctx) {
        channels = new HashMap();
        this.context = ctx;
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    }


    /**
     * 开启指定类型传感器
     *
     * @param sensorType
     * @param sensorBatched 是否合并
     * @return
     */
    public boolean enableSensor(int sensorType, boolean sensorBatched) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(sensorType),
                        new Byte(sensorBatched ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 66,
                new Class[]{int.class, boolean.class}, boolean.class);
        if (result.isSupported) {
            return (Boolean) result.result;
        }
        boolean ret = false;
        try {
            // Channels created here use a 600000 ms (ten minute) minimum gap between stored
            // samples. With sensorBatched false, the channel tracks its latest values but never
            // stores or reports any. Exceptions are swallowed and reported as false.
            ret = registerChannel(sensorType, createChannel(sensorType, 600000, sensorBatched));
        } catch (Exception e) {
        }
        return ret;
    }

    // 默认开启传感器
    public boolean enableSensorDefault(int sensorType) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(sensorType)}, this, changeQuickRedirect,
                false, 67, new Class[]{int.class}, boolean.class);
        if (result.isSupported) {
            return (Boolean) result.result;
        }
        boolean ret = false;
        try {
            ret = registerChannel(sensorType, createChannel(sensorType, 600000, true));
        } catch (Exception e) {
        }
        return ret;
    }

    private void linkDependentSensor(int sensorType, SensorChannel channel) {
        if (PatchProxy.proxy(new Object[]{new Integer(sensorType), channel}, this, changeQuickRedirect, false, 68,
                new Class[]{int.class, SensorChannel.class}, void.class).isSupported) {
            return;
        }
        // Events of these two types are forwarded to the orientation channel, whose readings are
        // computed from them.
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_MAGNETIC_FIELD:
                channel.addDependency(Sensor.TYPE_ORIENTATION);
                break;
        }
    }


    private SensorChannel createChannel(int sensorType, int sensorIntervalMs,
                                        boolean sensorBatched) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(sensorType), new Integer(sensorIntervalMs),
                        new Byte(sensorBatched ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 69,
                new Class[]{int.class, int.class, boolean.class}, SensorChannel.class);
        if (result.isSupported) {
            return (SensorChannel) result.result;
        }
        SensorChannel chl = null;
        // Orientation gets the computing subclass; every other type records raw event values.
        switch (sensorType) {
            case Sensor.TYPE_ORIENTATION:
                chl = new OrientationSensor(sensorType, sensorIntervalMs, sensorBatched);
                break;
            default:
                chl = new SensorChannel(sensorType, sensorIntervalMs, sensorBatched);
                break;
        }
        return chl;
    }

    public boolean registerChannel(int sensorType, SensorChannel channel) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{new Integer(sensorType), channel}, this,
                changeQuickRedirect, false, 70, new Class[]{int.class, SensorChannel.class}, boolean.class);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        boolean result = false;
        SensorChannel old = (SensorChannel) this.channels.get(sensorType);
        if (old == null) {
            // Every sensor shares one listener at SENSOR_DELAY_NORMAL; each channel's own interval
            // then thins out the stored samples.
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            // A second registration for the same type returns false and keeps the existing
            // channel. The channel is stored only if the listener was accepted.
            result = this.sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            if (result) {
                linkDependentSensor(sensorType, channel);
                this.channels.put(sensorType, channel);
            }
        }
        return result;
    }


    /**
     * One listener serves every registered sensor and finds the target channel by the event's
     * sensor type.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 75,
                    new Class[]{SensorEvent.class}, void.class).isSupported) {
                return;
            }
            int sensorType = event.sensor.getType();
            SensorChannel channel = (SensorChannel) channels.get(sensorType);
            // Events for a type with no stored channel are dropped. The channel updates its own
            // values before dependents run, so the orientation channel sees the newest
            // accelerometer or magnetic reading.
            if (channel != null) {
                channel.updateValues(event);
                channel.dispatchToDependents(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public ArrayList drainAllData() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 73, new Class[0],
                ArrayList.class);
        if (result.isSupported) {
            return (ArrayList) result.result;
        }
        ArrayList output = new ArrayList();
        for (Iterator it = channels.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry kv = (Map.Entry) it.next();
            // Unbatched channels are skipped. Each drained block starts with its sensor type and
            // element count, so blocks from several channels can share one flat list.
            if (((SensorChannel) kv.getValue()).isEnabled()) {
                ArrayList subOutput = ((SensorChannel) kv.getValue()).drainValues();
                if (subOutput.size() > 0) {
                    output.addAll(subOutput);
                }
            }
        }
        return output;
    }

    public JSONObject collectJsonData() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 74, new Class[0],
                JSONObject.class);
        if (result.isSupported) {
            return (JSONObject) result.result;
        }
        JSONObject output = new JSONObject();
        for (Iterator it = channels.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry kv = (Map.Entry) it.next();
            SensorChannel channel = (SensorChannel) kv.getValue();
            if (channel.isEnabled()) {
                try {
                    // Keys are the channel's sensor type as a string, and channels with nothing
                    // pending are left out; one accelerometer sample gives {"1":[[x,y,z,ts]]}. A
                    // JSONException drops only that channel.
                    JSONArray subOutput = channel.drainJson();
                    if (subOutput.length() > 0) {
                        output.put(String.valueOf(channel.sensorType), subOutput);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return output;
    }


    public class SensorChannel {
        public static ChangeQuickRedirect changeQuickRedirect;
        int sensorType = 0;
        /**
         * Minimum milliseconds between stored samples; the constructor always replaces this
         * default.
         */
        long intervalMs = 10000L;
        /**
         * Time of the last stored sample; starting at 0 means a batched channel always stores its
         * first event.
         */
        long lastTimestamp = 0L;
        private boolean batched = true;
        List dependents = new ArrayList();
        /**
         * Latest raw values seen, updated on every matching event even when no sample is stored.
         */
        float[] lastValues = null;
        // numbers
        final ArrayList pendingValues = new ArrayList();
        // in json format
        final ArrayList pendingJson = new ArrayList();

        public SensorChannel(int sensorType, int intervalMs, boolean batched) {
            this.sensorType = sensorType;
            this.intervalMs = intervalMs;
            this.batched = batched;
        }

        public void addDependency(int dependentType) {
            if (PatchProxy.proxy(new Object[]{new Integer(dependentType)}, this, changeQuickRedirect, false, 76,
                    new Class[]{int.class}, void.class).isSupported) {
                return;
            }
            // Skipping duplicates means each dependent is notified once per event.
            if (!this.dependents.contains(dependentType)) {
                this.dependents.add(dependentType);
            }
        }

        public void dispatchToDependents(SensorEvent event) {
            if (PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 77,
                    new Class[]{SensorEvent.class}, void.class).isSupported) {
                return;
            }
            Iterator it = this.dependents.iterator();
            while (it.hasNext()) {
                int type = (Integer) it.next();
                // Dependents are looked up by type at dispatch time, so a channel registered later
                // still receives forwarded events.
                SensorChannel channel = (SensorChannel) channels.get(type);
                if (channel != null) {
                    channel.onEvent(event);
                }
            }

        }

        /**
         * Empty hook; only OrientationSensor reacts to forwarded events.
         */
        public void onEvent(SensorEvent event) {
        }

        public void updateValues(SensorEvent event) {
            if (PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 78,
                    new Class[]{SensorEvent.class}, void.class).isSupported) {
                return;
            }
            if (isSensorType(event)) {
                this.lastValues = event.values;
                if (this.shouldFlush(event)) {
                    appendValues(this.lastValues);
                }
            }
        }

        void appendValues(float[] values) {
            if (PatchProxy.proxy(new Object[]{values}, this, changeQuickRedirect, false, 79,
                    new Class[]{float[].class}, void.class).isSupported) {
                return;
            }
            if (values == null || values.length == 0)
                return;

            // Wall-clock milliseconds, taken once so the numeric and JSON copies carry the same
            // timestamp.
            lastTimestamp = System.currentTimeMillis();

            JSONArray jsonArray = new JSONArray();
            // Each sample adds its floats and then a Long timestamp: a three-axis event adds four
            // elements here and one array [x, y, z, ts] to pendingJson. The two lists have
            // separate locks and are drained independently.
            synchronized (pendingValues) {
                for (float f : values) {
                    pendingValues.add(f);
                    try {
                        jsonArray.put((double) f);
                    } catch (JSONException e) {
                    }
                }
                pendingValues.add(lastTimestamp);
                jsonArray.put(lastTimestamp);
            }
            synchronized (pendingJson) {
                pendingJson.add(jsonArray);
            }
        }

        boolean isSensorType(SensorEvent event) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 80,
                    new Class[]{SensorEvent.class}, boolean.class);
            if (result.isSupported) {
                return (Boolean) result.result;
            }
            boolean ret = false;
            int type = event.sensor.getType();
            // -1 acts as a wildcard: the channel adopts the type of the first event it sees.
            if (this.sensorType == -1) {
                this.sensorType = type;
            }
            ret = this.sensorType == type;
            return ret;
        }

        boolean shouldFlush(SensorEvent event) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 81,
                    new Class[]{SensorEvent.class}, boolean.class);
            if (result.isSupported) {
                return (Boolean) result.result;
            }
            boolean ret = false;
            long currentTimestamp = System.currentTimeMillis();
            // Unbatched channels never store. With a 600000 ms interval and a sample stored at
            // t=1000000, an event at t=1500000 is skipped (gap 500000) and one at t=1600001 is
            // stored.
            if (this.batched && this.intervalMs < currentTimestamp - this.lastTimestamp) {
                ret = true;
            }
            return ret;
        }

        public ArrayList drainValues() {
            PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 82,
                    new Class[0], ArrayList.class);
            if (result.isSupported) {
                return (ArrayList) result.result;
            }
            ArrayList ret = null;
            synchronized (pendingValues) {
                ret = new ArrayList();
                // The result layout is [sensorType, count, values...], where count is the number
                // of pending elements (floats plus timestamps), not the number of samples. One
                // accelerometer sample gives [1, 4, x, y, z, ts]. The result is empty when nothing
                // is pending.
                if (pendingValues.size() > 0) {
                    ret.addAll(this.pendingValues);
                    // add length to the head
                    ret.add(0, (Integer) this.pendingValues.size());

                    // add sensor type to the head
                    ret.add(0, (Integer) sensorType);
                    this.pendingValues.clear();
                }
            }
            return ret;
        }

        public JSONArray drainJson() {
            PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 83,
                    new Class[0], JSONArray.class);
            if (result.isSupported) {
                return (JSONArray) result.result;
            }
            JSONArray ret;
            synchronized (pendingJson) {
                ret = new JSONArray();
                Iterator it = pendingJson.iterator();
                while (it.hasNext()) {
                    ret.put((JSONArray) it.next());
                }
                pendingJson.clear();
            }
            return ret;

        }

        public float[] getLastValues() {
            return lastValues;
        }

        /**
         * Enabled means batched; both collection methods skip every other channel.
         */
        public boolean isEnabled() {
            return batched;
        }
    }


    /**
     * Computes orientation from the latest accelerometer and magnetic-field values instead of from
     * its own sensor's events. It is fed through dispatchToDependents, and only while it is stored
     * in the channels map under its own type.
     */
    public class OrientationSensor extends SensorChannel {
        public static ChangeQuickRedirect changeQuickRedirect;

        private float[] rotationMatrix = new float[9];
        private float[] gravity = null;
        private float[] geomagnetic = null;

        public OrientationSensor(int sensorType, int intervalMs, boolean batched) {
            super(sensorType, intervalMs, batched);
        }

        /**
         * Direct events for this channel's own type are ignored; its values come only from
         * onEvent.
         */
        @Override
        public void updateValues(SensorEvent event) {
            // do nothing
        }

        @Override
        public void onEvent(SensorEvent event) {
            if (PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 84,
                    new Class[]{SensorEvent.class}, void.class).isSupported) {
                return;
            }
            super.onEvent(event);

            // gravity and geomagnetic keep their previous arrays when a source channel is missing,
            // so one fresh source plus an earlier reading of the other is enough.
            SensorChannel accelerometer = (SensorChannel) channels.get(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                gravity = accelerometer.getLastValues();
            }
            SensorChannel magneticField = (SensorChannel) channels.get(Sensor.TYPE_MAGNETIC_FIELD);
            if (magneticField != null) {
                geomagnetic = magneticField.getLastValues();
            }
            if (gravity != null && geomagnetic != null) {
                // getRotationMatrix returns false when the inputs cannot yield a matrix, and
                // lastValues then keeps the previous orientation. getOrientation fills values with
                // azimuth, pitch and roll in radians and returns that same array.
                if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                    float[] values = new float[3];
                    lastValues = SensorManager.getOrientation(rotationMatrix, values);
                }
            }

            // Until a first orientation exists, lastValues is null and appendValues returns
            // without touching the timestamp, so the first real reading is still stored.
            if (shouldFlush(event)) {
                appendValues(lastValues);
            }
        }
    }
}
