/*
 * Robolectric tests for the device and file utilities underneath the SDK. They cover
 * permission-gated identifiers cached enciphered in two files; SystemInfo readers for IDs, screen,
 * storage, CPU and memory; and NetworkUtils readers for radio type, operator, signal and traffic.
 * They also cover the FileStore and FileUtils file helpers, LogIndexStore's pair of baseline
 * files, and HashUtils' handling of placeholder strings. Each test plants values through shadows
 * or by writing files directly, then checks what the utility reads back.
 */
package com.qihoo.antispam.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Application app;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void deviceIdentifierNeedsPhoneStateAndCachesEnciphered() throws Exception {
        telephony.setMeid("A0000012345678");
        // Without phone-state permission the MEID is reported as an empty string, even though the
        // shadow holds a value.
        assertEquals("", DeviceIdentifier.getMeid(app));

        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        // Once permission is granted, the value is read and also written to two cache files
        // checked below.
        assertEquals("A0000012345678", DeviceIdentifier.getMeid(app));
        int ordinal = DeviceIdentifier.IdType.MEID.ordinal();
        // The app-side cache file name ends in the IdType ordinal; the external-storage copy uses
        // the ordinal plus 7.
        File appFile = new File(app.getFilesDir().getParent(), ".sdk/ceea167_" + ordinal);
        File sdFile = new File(Environment.getExternalStorageDirectory(), ".sdk/ceea167_" + (ordinal + 7));
        String stored = FileUtils.readFileContent(sdFile.getPath());
        // The cached text must not contain the plain MEID, yet decrypt recovers it, and both
        // copies hold identical text.
        assertFalse(stored.contains("A0000012345678"));
        assertEquals("A0000012345678", StringCipher.decrypt(stored, ""));
        assertEquals(stored, FileUtils.readFileContent(appFile.getPath()));
        // decrypt returns an empty string for text that encrypt did not produce, rather than
        // throwing.
        assertEquals("", StringCipher.decrypt("not enciphered", ""));

        telephony.setMeid("A0000099999999");
        FileUtils.writeFileAtomically(sdFile.getPath(), StringCipher.encrypt("A0000011111111", ""));
        // The external cached value wins over the new telephony value, so a stored identifier
        // outlives a change on the device.
        assertEquals("A0000011111111", DeviceIdentifier.getMeid(app));
    }

    @Test
    public void systemInfoReadsIdsScreenStorageCpuAndMemory() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "and-1");
        assertEquals("and-1", SystemInfo.getAndroidId(app));
        // This test grants no phone-state permission, so SystemInfo.getMeid comes back empty as
        // well.
        assertEquals("", SystemInfo.getMeid(app));
        assertTrue(SystemInfo.getScreenResolution(app).matches("\\d+x\\d+"));
        Settings.System.putInt(app.getContentResolver(), "screen_brightness", 120);
        assertEquals(120, SystemInfo.getScreenBrightness(app));

        String key = "[gsm.operator.isroaming]";
        // Only the first case yields 1: the key follows other text, the value is true, and a
        // newline ends it. The key at the very start, a false value, or a missing trailing newline
        // all give 0.
        assertEquals(1, SystemInfo.isRoaming("x" + key + ": true\n", key));
        assertEquals(0, SystemInfo.isRoaming("x" + key + ": false", key));
        assertEquals(0, SystemInfo.isRoaming(key + ": true", key));
        assertEquals(0, SystemInfo.isRoaming("x" + key + ": true", key));

        assertTrue(SystemInfo.getStorageInfo(app).matches("totalSize:\\d+,available:\\d+"));
        assertEquals(Runtime.getRuntime().availableProcessors(), SystemInfo.getCpuCount());
        // Values are rounded to six decimal places, so 12.3456789 becomes "12.345679"; NaN yields
        // an empty string.
        assertEquals("12.345679", SystemInfo.formatDouble(12.3456789));
        assertEquals("", SystemInfo.formatDouble(Double.NaN));
        double usage = SystemInfo.getCpuUsage();
        assertTrue(usage >= 0 && usage <= 100);

        BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"));
        // Total memory in kB is taken from the first line of /proc/meminfo by stripping every
        // non-digit.
        long totalKb = Long.parseLong(meminfo.readLine().replaceAll("\\D+", ""));
        meminfo.close();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Available memory is set to a quarter of the total, in bytes, so usage works out to 100 -
        // 25 = 75 percent.
        memory.availMem = totalKb / 4 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(75.0f, SystemInfo.getMemoryUsage(app), 0.01f);
    }

    @Test
    public void networkUtilsReadTypeOperatorSignalAndTraffic() {
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Without network-state permission the type reads as -1, whatever the shadow reports.
        assertEquals(-1, NetworkUtils.getNetworkType(app));
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, NetworkUtils.getNetworkType(app));
        // A mobile LTE connection gives connection type 2, is not Wi-Fi, and reads a Wi-Fi RSSI of
        // 0.
        assertEquals(2, NetworkUtils.getConnectionType(app));
        assertFalse(NetworkUtils.isWifiConnected(app));
        assertEquals(0, NetworkUtils.getWifiRssi(app));

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // With the SIM absent no generation is reported; with it ready, LTE maps to "4G".
        assertEquals("", NetworkUtils.getNetworkGeneration(app));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("4G", NetworkUtils.getNetworkGeneration(app));

        telephony.setNetworkOperatorName("46011");
        // This all-digit operator name comes back empty, while the alphabetic one below is
        // returned as is.
        assertEquals("", NetworkUtils.getNetworkOperatorName(app));
        telephony.setNetworkOperatorName("Carrier");
        assertEquals("Carrier", NetworkUtils.getNetworkOperatorName(app));
        // Spaces, tabs and newlines are removed wherever they occur.
        assertEquals("a1b2", NetworkUtils.removeWhitespace(" a1\tb2\n"));

        // With no cell info the signal reads -1; once an LTE cell with RSRP -98 is present, that
        // RSRP is returned.
        assertEquals(-1, NetworkUtils.getSignalStrength(app));
        telephony.setAllCellInfo(Arrays.asList(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-98).build()).build()));
        assertEquals(-98, NetworkUtils.getSignalStrength(app));

        ShadowTrafficStats.setMobileTxPackets(12);
        ShadowTrafficStats.setMobileRxPackets(34);
        assertEquals(12, NetworkUtils.getMobileTxPackets(app));
        assertEquals(34, NetworkUtils.getMobileRxPackets(app));
    }

    @Test
    public void fileStoreAndFileUtilsWriteReadDeleteAndCopy() throws Exception {
        FileStore.initPaths(app);
        assertTrue(FileStore.writeFile("blob", new byte[]{1, 2}, true));
        // Each write replaces the previous content, so after writing {1, 2} and then {3} only {3}
        // is read back.
        assertTrue(FileStore.writeFile("blob", new byte[]{3}, true));
        assertArrayEquals(new byte[]{3}, FileStore.readFile("blob", true));
        // The boolean passed at write time must match the one used at read time to reach the same
        // stored copy.
        assertTrue(FileStore.writeFile("blob", new byte[]{4, 5}, false));
        assertArrayEquals(new byte[]{4, 5}, FileStore.readFile("blob", false));
        assertTrue(FileStore.deleteFile("blob", true));
        assertNull(FileStore.readFile("blob", true));
        // Deleting a file that is already gone still returns true.
        assertTrue(FileStore.deleteFile("blob", true));

        File file = FileUtils.joinPath(app.getFilesDir(), "a", "b.txt");
        assertTrue(FileUtils.writeFileAtomically(file.getPath(), "text".getBytes()));
        // No "_temp" sibling is left behind once the atomic write has finished.
        assertFalse(new File(file.getPath() + "_temp").exists());
        assertEquals("text", FileUtils.readFileContent(file.getPath()));
        assertEquals("text", FileUtils.readFileText(file));
        // For a missing file readFileContent returns an empty string, whereas readFileText returns
        // null.
        assertEquals("", FileUtils.readFileContent(file.getPath() + ".missing"));
        assertNull(FileUtils.readFileText(new File(file.getPath() + ".missing")));

        // A 40000-byte input with a nonzero last byte makes a copy that dropped or truncated its
        // final chunk fail the comparison.
        byte[] big = new byte[40000];
        big[39999] = 9;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.copy(new ByteArrayInputStream(big), out);
        assertArrayEquals(big, out.toByteArray());
    }

    @Test
    public void logIndexStoreKeepsTheLargerCopy() {
        // A key with no stored index reads as 0.
        assertEquals(0, LogIndexStore.getLogIndex(app, "k"));
        assertTrue(LogIndexStore.saveLogIndex(app, "k", 5));
        assertEquals(5, LogIndexStore.getLogIndex(app, "k"));

        // With storage permissions granted, a second copy under external storage, in a folder
        // named after the package, is consulted alongside the internal one.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        String external = Environment.getExternalStorageDirectory() + "/" + app.getPackageName() + "/k"
                + LogIndexStore.BASELINE_FILE_SUFFIX;
        String internal = app.getFilesDir() + "/k" + LogIndexStore.BASELINE_FILE_SUFFIX;
        FileUtils.writeFileAtomically(external, "9".getBytes());
        // The external 9 beats the internal 5, so 9 is returned and written back to the internal
        // file.
        assertEquals(9, LogIndexStore.getLogIndex(app, "k"));
        assertEquals("9", FileUtils.readFileContent(internal));

        FileUtils.writeFileAtomically(internal, "12".getBytes());
        // Now the internal 12 is larger, so it is returned and copied out to the external file.
        assertEquals(12, LogIndexStore.getLogIndex(app, "k"));
        assertEquals("12", FileUtils.readFileContent(external));
        FileUtils.writeFileAtomically(external, "x".getBytes());
        // An unparseable external copy makes the whole read return 0, even though the internal
        // file still holds 12.
        assertEquals(0, LogIndexStore.getLogIndex(app, "k"));
        assertEquals(0, LogIndexStore.getLogIndex(app, ""));
    }

    @Test
    public void hashUtilsFollowPlaceholderRules() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.md5("abc"));
        // null, empty, "unknown" in any case, "0" and "[]" all hash to an empty string instead of
        // a digest.
        for (String placeholder : new String[]{null, "", "unknown", "UNKNOWN", "Null", "0", "[]"}) {
            assertEquals("", HashUtils.md5(placeholder));
        }
        // These two distinct inputs produce a result set with a single element.
        assertEquals(1, HashUtils.md5All(new HashSet<String>(Arrays.asList("abcdefgh1", "abcdefgh2"))).size());
        assertEquals(new HashSet<String>(Arrays.asList(HashUtils.md5("abc"))),
                HashUtils.md5All(new HashSet<String>(Arrays.asList("abc"))));
        // An empty input set yields null rather than an empty set.
        assertNull(HashUtils.md5All(new HashSet<String>()));
        // Each byte becomes two lowercase hex digits, so 0x0a keeps its leading zero as "0a".
        assertEquals("f30a", HashUtils.toHex(new byte[]{(byte) 0xF3, 0x0a}));
    }
}
