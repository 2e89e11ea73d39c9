/*
 * Robolectric tests that drive the cell, sensor and rotation collectors and DeviceInfo against
 * shadowed system services. setUp takes the test application and the shadow TelephonyManager anew
 * for each test. Permissions are granted through the shadow application, so reads made before a
 * grant see them denied. The timer-based collectors are checked through awaitSamples instead of a
 * single fixed sleep.
 */
package com.qihoo.antispam.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.WindowManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CollectorsTest {
    private Application app;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** Waits up to 5 s for the timer's first sample, then lets it poll a few more times. */
    private static JSONArray awaitSamples(Callable<JSONArray> samples) throws Exception {
        // Up to 100 polls 50 ms apart, about 5 s, until something is recorded. If nothing ever
        // arrives, this does not fail; the assertions on the returned array do.
        for (int i = 0; i < 100 && samples.call().length() == 0; i++) {
            Thread.sleep(50);
        }
        // The extra 100 ms lets a 5 ms timer run about 20 more passes, so a collector that
        // recorded an unchanged sample again would return more than one entry.
        Thread.sleep(100);
        return samples.call();
    }

    @Test
    public void cellInfoCollectorReadsServingCellAndRecordsChangesOnce() throws Exception {
        // Granted before any read, since the cell tests show collectors returning nothing without
        // fine location.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // In "46001" the first three digits are the country code 460 and the rest "01" is the
        // network code, so getMnc must give 1.
        telephony.setNetworkOperator("46001");
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(10, 20);
        telephony.setCellLocation(location);
        CellInfoCollector collector = new CellInfoCollector(app);
        assertEquals(1, collector.getMnc());
        assertEquals(10, collector.getLac());
        assertEquals(20, collector.getCid());

        final CellInfoCollector.CellRecorder recorder = collector.getCellRecorder();
        recorder.startPolling(5);
        JSONArray records = awaitSamples(new Callable<JSONArray>() {
            public JSONArray call() {
                return recorder.toJsonArray();
            }
        });
        // A single record after many timer passes shows that the recorder adds an entry only when
        // the cell differs from the last one.
        assertEquals(1, records.length());
        // Compared as a string, so this also pins the key order mnc, lac, cid and the absence of
        // any other key.
        assertEquals("{\"mnc\":1,\"lac\":10,\"cid\":20}", records.getJSONObject(0).toString());

        // An empty operator turns both mnc and cid into -1, which shows that the getters read the
        // live state rather than values cached at construction.
        telephony.setNetworkOperator("");
        assertEquals(-1, collector.getMnc());
        assertEquals(-1, collector.getCid());
    }

    @Test
    public void cellInfosAreCompactOrFullAndNeedFineLocation() throws Exception {
        // The LTE cell is registered and has signal values and a time stamp. The GSM cell keeps
        // the builder's defaults apart from its identity.
        telephony.setAllCellInfo(Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(1234L)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01")
                                .setTac(7).setCi(99).setPci(3).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100)
                                .setRssi(-70).setCqi(5).setRssnr(10).build())
                        .build(),
                CellInfoGsmBuilder.newBuilder()
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("00")
                                .setLac(11).setCid(22).build())
                        .build()));
        CellInfoCollector collector = new CellInfoCollector(app);
        // Cells are present but fine location is not yet granted, so the result is an empty array.
        assertEquals(0, collector.getCellInfos(true).length());

        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        JSONArray compact = collector.getCellInfos(true);
        assertEquals(2, compact.length());
        JSONObject lte = compact.getJSONObject(0);
        assertEquals("lte", lte.getString("type"));
        assertTrue(lte.getBoolean("registered"));
        assertEquals(460, lte.getInt("mcc"));
        assertEquals(7, lte.getInt("tac"));
        assertEquals(99, lte.getInt("ci"));
        // Compact output has no signal keys; those come only from getCellInfos(false).
        assertFalse(lte.has("Rsrp"));
        JSONObject gsm = compact.getJSONObject(1);
        assertEquals("gsm", gsm.getString("type"));
        assertEquals(11, gsm.getInt("lac"));
        assertEquals(22, gsm.getInt("cid"));

        // The full form keeps the same cell order and identity and adds the signal fields and time
        // stamp.
        JSONObject full = collector.getCellInfos(false).getJSONObject(0);
        assertEquals(99, full.getInt("ci"));
        assertEquals(-100, full.getInt("Rsrp"));
        assertEquals(-70, full.getInt("Rssi"));
        assertEquals(1234L, full.getLong("timestamp"));
        // Dbm is present although the builder never set it.
        assertTrue(full.has("Dbm"));
    }

    @Test
    public void sensorCollectorBatchesSamplesAndDerivesOrientation() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Size 5 so that the index equals the sensor type 1 to 4: accelerometer, magnetic field,
        // orientation and gyroscope. Index 0 is unused.
        Sensor[] sensors = new Sensor[5];
        for (int type = 1; type <= 4; type++) {
            sensors[type] = ShadowSensor.newInstance(type);
            shadowOf(manager).addSensor(sensors[type]);
        }
        SensorCollector collector = new SensorCollector(app);
        assertTrue(collector.enableSensor(1, true));
        assertTrue(collector.enableSensor(2, true));
        assertTrue(collector.enableSensorDefault(3));
        assertTrue(collector.enableSensor(4, false));
        // Enabling type 1 a second time returns false.
        assertFalse(collector.enableSensorDefault(1));

        // Four events in all: two accelerometer, one magnetic field and one gyroscope. No
        // orientation event is sent.
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors[1], new float[]{0f, 0f, 9.8f}).build());
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors[1], new float[]{1f, 0f, 9.8f}).build());
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors[2], new float[]{0f, 20f, -40f}).build());
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors[4], new float[]{0.5f, 0f, 0f}).build());

        JSONObject json = collector.collectJsonData();
        // Three entries although four sensors are enabled. They include orientation under "3",
        // which no event fed directly.
        assertEquals(3, json.length());
        JSONArray accel = json.getJSONArray("1");
        // One accelerometer row although two accelerometer events were sent.
        assertEquals(1, accel.length());
        assertEquals(9.8, accel.getJSONArray(0).getDouble(2), 0.001);
        // Each orientation row holds three values plus one more element.
        assertEquals(3, json.getJSONArray("3").getJSONArray(0).length() - 1);
        // collectJsonData clears what it returned, so a second call gives an empty object.
        assertEquals(0, collector.collectJsonData().length());

        List<Object> numbers = new ArrayList<Object>(collector.drainAllData());
        // drainAllData is unaffected by the earlier clearing: 3 entries of 6 numbers each gives
        // 18.
        assertEquals(3 * 6, numbers.size());
        // indexOf(1) matches only a boxed Integer 1, never the Float 1f, so it finds the start of
        // the first accelerometer entry.
        int at = numbers.indexOf(1);
        assertEquals(Arrays.asList(1, 4, 0f, 0f, 9.8f), numbers.subList(at, at + 5));
        // Draining empties this store too.
        assertEquals(0, collector.drainAllData().size());
    }

    @Test
    public void rotationCollectorRecordsChanges() throws Exception {
        final RotationCollector collector = new RotationCollector(app);
        // The default display has rotation 0 yet records 1, so each entry is the rotation plus
        // one. The first take also returns the reading made at construction.
        assertEquals("[1]", collector.takeRotations().toString());
        // takeRotations clears the list it returns.
        assertEquals("[]", collector.takeRotations().toString());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(1);
        collector.startSampling(5);
        // Each take clears the collector, so the samples are gathered here across polls; otherwise
        // later polls would return nothing.
        final JSONArray sampled = new JSONArray();
        // Rotation 1 is recorded as 2, and only once across the many timer passes.
        assertEquals("[2]", awaitSamples(new Callable<JSONArray>() {
            public JSONArray call() {
                JSONArray taken = collector.takeRotations();
                for (int i = 0; i < taken.length(); i++) {
                    sampled.put(taken.opt(i));
                }
                return sampled;
            }
        }).toString());
    }

    @Test
    public void rotationLookupThatThrowsIsRecordedAsUnknown() {
        // A WindowManager proxy whose every method throws.
        final WindowManager failing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class[]{WindowManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        throw new IllegalStateException("no display");
                    }
                });
        // Only the window service is replaced; every other service comes from the real
        // application.
        RotationCollector collector = new RotationCollector(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? failing : super.getSystemService(name);
            }
        });
        // A failed lookup is recorded as 0, which stays distinct from rotation 0 because that is
        // recorded as 1.
        assertEquals("[0]", collector.takeRotations().toString());
    }

    @Test
    public void deviceInfoReadsSimsPermissionsCuidsAndSystem() throws Exception {
        telephony.setPhoneCount(2);
        assertEquals(2, DeviceInfo.getSimCount(app));
        // Two slots are reported, but no ids are read without READ_PHONE_STATE.
        assertEquals(0, DeviceInfo.getSimIds(app).size());
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_WIFI_STATE");
        telephony.setDeviceId("860000000000002");
        // One id comes back for the two slots.
        assertEquals(Arrays.asList("860000000000002"), DeviceInfo.getSimIds(app));
        // Indices into FeatureNames.names: 0 is READ_PHONE_STATE and 2 is ACCESS_WIFI_STATE.
        assertEquals(Arrays.asList(0, 2), DeviceInfo.getGrantedPermissions(app));

        Settings.System.putString(app.getContentResolver(), "bd_setting_i", "0");
        Settings.System.putString(app.getContentResolver(), "com.baidu.deviceid", "cuid-1");
        Settings.System.putString(app.getContentResolver(), "dxCRMxhQkdGePGnp", "cuid-1");
        // Both equal values come back, so the list keeps duplicates in the order they are read.
        assertEquals(Arrays.asList("cuid-1", "cuid-1"), DeviceInfo.getCuidList(app));

        // The command's standard output is returned whole, including the trailing newline.
        assertEquals("hi\n", DeviceInfo.execCommand("echo hi"));
        // 36 characters is the length of a hyphenated UUID.
        assertEquals(36, DeviceInfo.getBootId(app).length());
    }
}
