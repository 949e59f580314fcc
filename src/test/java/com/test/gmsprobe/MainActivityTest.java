/*
 * Robolectric tests that set device values through shadows, run the app with Start.launch and
 * check the screen text it returns. Each test sets only the reads it checks, and every other read
 * keeps Robolectric's defaults; the last test depends on that for build_model=robolectric and
 * android_id=<null>. Start.launch only returns once the dump is written and app_set_id and
 * firebase_installation_id are on screen, or after 30 seconds, so the assertions normally see a
 * finished run.
 */
package com.test.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.MediaDrm;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.test.gmsprobe.stubs.ShadowMediaDrm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same application context that Start.launch and the app use, so values set through it are
     * what the app reads.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * With MULTILINE, ^ and $ bind to line ends, so the regex has to match one whole line and
     * cannot match part of one. On failure the message shows the regex and the full screen.
     */
    private static void assertLine(String screen, String regex) {
        assertTrue(regex + " in\n" + screen,
                Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(screen).find());
    }

    @Test
    public void startShowsEachReadOnScreenAndInTheLog() throws Exception {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ShadowBuild.setModel("Probe X");
        String screen = Start.launch();
        assertTrue(screen, screen.startsWith("PROBE=start ts="));
        assertLine(screen, "android_id=a1b2c3d4");
        assertLine(screen, "build_model=Probe X");
        // The app_set_id has to be in the 8-4-4-4-12 lowercase-hex UUID shape and be followed by
        // scope=1.
        assertLine(screen, "app_set_id=[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12} scope=1");
        assertLine(screen, "PROBE=done");
        StringBuilder log = new StringBuilder();
        ShadowLog.getLogsForTag("PKPROBE").forEach(l -> log.append(l.msg).append('\n'));
        // Each screen line is quoted as a literal and must appear as a whole line in the PKPROBE
        // log. For example, build_model=Probe X must be logged exactly, not just as part of a
        // longer line.
        for (String line : screen.split("\n")) assertLine(log.toString(), Pattern.quote(line));
    }

    @Test
    public void firebaseGivesAnInstallationId() throws Exception {
        // The id has to be exactly 22 characters from the URL-safe base64 alphabet (letters,
        // digits, '_' and '-').
        assertLine(Start.launch(), "firebase_installation_id=[A-Za-z0-9_-]{22}");
    }

    @Test
    public void gsfIdComesFromTheGservicesProvider() throws Exception {
        Start.gservices(null);
        assertLine(Start.launch(), "gsf_id=cols=2 val=<none>");
        // This second launch queries the same provider, which now holds android_id, so the value
        // appears as it was stored.
        Start.gservices("3a5f0c");
        assertLine(Start.launch(), "gsf_id=cols=2 val=3a5f0c");
    }

    @Test
    public void mediaDrmIdIsLowercaseHex() throws Exception {
        // Each byte becomes two lowercase hex digits, with the leading zero kept: 0x0A, 0xFF, 0x00
        // gives 0aff00.
        ShadowMediaDrm.setDeviceProperty(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID,
                new byte[]{0x0A, (byte) 0xFF, 0x00});
        assertLine(Start.launch(), "media_drm_id=0aff00");
    }

    @Test
    public void deviceReadsShowTheDevicesValues() throws Exception {
        ShadowBuild.setManufacturer("ProbeCo");
        ShadowBuild.setFingerprint("probe/x/1:15/ID/1:user/release-keys");
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
        shadowOf(tm).setImei("490154203237518");
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setSimOperatorName("Probe Mobile");
        shadowOf(ctx.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setIccId("8901260000000000001").setMcc("310").setMnc("260")
                        .setCarrierName("Probe Mobile").buildSubscriptionInfo());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf(ctx.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");

        String screen = Start.launch();
        assertLine(screen, "build_manufacturer=ProbeCo");
        assertLine(screen, "build_fingerprint=probe/x/1:15/ID/1:user/release-keys");
        assertLine(screen, "adb_enabled=1");
        assertLine(screen, "imei=490154203237518");
        assertLine(screen, "sim_operator=310260");
        assertLine(screen, "sim_operator_name=Probe Mobile");
        // Quoted because the brackets would otherwise form a regex character class.
        assertLine(screen, Pattern.quote(
                "subscriptioninfo=[iccid=8901260000000000001 mcc=310 mnc=260 carrier=Probe Mobile]"));
        // The bssid after the MAC is not set here, so any value is accepted.
        assertLine(screen, "wifi_mac_wifiinfo=02:11:22:33:44:55 bssid=.*");
        assertLine(screen, "bluetooth_mac=AA:BB:CC:DD:EE:FF name=.*");
        // Zero or more space-separated name:MAC entries in uppercase hex, so a host with no
        // interfaces gives an empty value that still matches.
        assertLine(screen, "mac_networkinterface=(\\S+?:[0-9A-F]{2}(:[0-9A-F]{2})* ?)*");
    }

    @Test
    public void dumpHoldsTheScreenUpToDoneAndReplacesAnEarlierOne() throws Exception {
        Start.launch();
        String screen = Start.launch();
        // The screen up to and including the PROBE=done line. Anything after it, such as later
        // listener results, is not expected in the dump.
        String upToDone = screen.substring(0, screen.indexOf("PROBE=done\n") + "PROBE=done\n".length());
        String dump = new String(Files.readAllBytes(Start.DUMP));
        assertTrue(dump, dump.startsWith(upToDone));
        // A single PROBE=start shows that the second launch replaced the first dump rather than
        // appending to it.
        assertEquals(dump, dump.indexOf("PROBE=start"), dump.lastIndexOf("PROBE=start"));
    }

    @Test
    public void failingAndNullReadsAreRecordedAndTheRestStillRun() throws Exception {
        // Taking away READ_PHONE_STATE makes the IMEI read throw, which the probe records in place
        // of a value.
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        String screen = Start.launch();
        assertLine(screen, "imei=ERR:SecurityException:.+");
        // Nothing in this test sets ANDROID_ID, so the read gives null and the probe prints <null>
        // rather than failing.
        assertLine(screen, "android_id=<null>");
        // The format is ERR:<exception class>:<message>. A reflective call wraps what it throws in
        // InvocationTargetException, whose own message here is null.
        assertLine(screen, "advertising_id=ERR:InvocationTargetException:null");
        assertLine(screen, "build_model=robolectric");
        assertLine(screen, "PROBE=done");
    }
}
