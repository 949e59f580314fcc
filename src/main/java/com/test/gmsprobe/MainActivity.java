package com.test.gmsprobe;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.installations.FirebaseInstallations;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;

public class MainActivity extends Activity {
    private static final String TAG = "PKPROBE";
    private TextView tv;
    private final StringBuffer ui = new StringBuffer();
    private final StringBuffer file = new StringBuffer();

    /**
     * Every result goes to three places: the log, the screen buffer and the file buffer. Null is
     * stored as "<null>" so a missing value can be told apart from an empty string. The view is
     * only touched on the UI thread, and not before onCreate has created it. The worker thread and
     * the listeners on the UI thread both call this, so each buffer takes a line in one append.
     */
    private void put(String key, String value) {
        String v = value == null ? "<null>" : value;
        Log.w(TAG, key + "=" + v);
        String line = key + "=" + v + '\n';
        ui.append(line);
        file.append(line);
        runOnUiThread(() -> { if (tv != null) tv.setText(ui.toString()); });
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        tv = new TextView(this);
        tv.setPadding(24, 120, 24, 24);
        tv.setTextSize(11);
        tv.setTextIsSelectable(true);
        sv.addView(tv);
        setContentView(sv);

        put("PROBE", "start ts=" + System.currentTimeMillis());
        // Reads run on a worker thread because getAdvertisingIdInfo blocks and rejects the main
        // thread. The provider query and binder calls also should not stall the UI.
        new Thread(this::readAll, "pkprobe").start();
    }

    /**
     * Catching Throwable means one failing read does not stop the rest. That covers a
     * SecurityException, a missing class, or a NoSuchMethodError on an older API. A null message
     * shows up as "ERR:Name:null".
     */
    private void probe(String key, Read r) {
        try {
            put(key, r.get());
        } catch (Throwable t) {
            put(key, "ERR:" + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    private void readAll() {
        final Context ctx = getApplicationContext();
        final ContentResolver cr = ctx.getContentResolver();

        // ---- ANDROID_ID ----
        probe("android_id", () ->
            Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID));

        // ---- MediaDrm (Widevine device unique id) ----
        probe("media_drm_id", () -> {
            UUID widevine = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            MediaDrm d = new MediaDrm(widevine);
            try {
                byte[] id = d.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                return hex(id);
            } finally {
                d.release();
            }
        });

        // ---- GSF android-id ----
        probe("gsf_id", () -> {
            android.net.Uri uri = android.net.Uri.parse("content://com.google.android.gsf.gservices");
            Cursor c = cr.query(uri, null, null, new String[]{"android_id"}, null);
            if (c == null) return "<null cursor>";
            String out = "cols=" + c.getColumnCount() + " val=";
            if (c.moveToFirst() && c.getColumnCount() >= 2) out += c.getString(1);
            else out += "<none>";
            c.close();
            return out;
        });

        // ---- AppSet ID ----
        try {
            com.google.android.gms.appset.AppSetIdClient appSet =
                    com.google.android.gms.appset.AppSet.getClient(this);
            // AppSet and Firebase results arrive later through listeners, so they can be logged
            // after "PROBE=done". If they arrive after the dump at the end of readAll, they appear
            // on screen and in the log but are never written to the file.
            appSet.getAppSetIdInfo()
                .addOnSuccessListener(info ->
                    put("app_set_id", info.getId() + " scope=" + info.getScope()))
                .addOnFailureListener(e ->
                    put("app_set_id", "ERR:" + e.getMessage()));
        } catch (Throwable t) {
            put("app_set_id", "THROW:" + t.getMessage());
        }

        // ---- Advertising ID ----
        probe("advertising_id", () -> {
            // The advertising ID client is reached by name, so a build without that library
            // records ERR here instead of failing to load.
            Class<?> cli = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = cli.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, ctx);
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            // The cast unboxes the reflected Boolean result.
            boolean lat = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            return id + " lat=" + lat;
        });

        // ---- Firebase Installation ID ----
        try {
            FirebaseOptions opts = new FirebaseOptions.Builder()
                    .setApplicationId("1:1234567890:android:abcdef1234567890")
                    .setApiKey("AIzaSyDUMMYKEY0123456789abcdefghijklmno")
                    .setProjectId("gmsprobe-dummy")
                    .build();
            FirebaseApp app;
            // initializeApp throws IllegalStateException if an app named "probe" already exists in
            // this process, for example after the activity is recreated. In that case the existing
            // instance is reused.
            try { app = FirebaseApp.initializeApp(this, opts, "probe"); }
            catch (IllegalStateException e) { app = FirebaseApp.getInstance("probe"); }
            FirebaseInstallations.getInstance(app).getId()
                .addOnSuccessListener(fid -> put("firebase_installation_id", fid))
                .addOnFailureListener(e -> put("firebase_installation_id", "ERR:" + e.getMessage()));
        } catch (Throwable t) {
            put("firebase_installation_id", "THROW:" + t.getMessage());
        }

        // ---- Build.* ----
        probe("build_model", () -> Build.MODEL);
        probe("build_brand", () -> Build.BRAND);
        probe("build_manufacturer", () -> Build.MANUFACTURER);
        probe("build_device", () -> Build.DEVICE);
        probe("build_product", () -> Build.PRODUCT);
        probe("build_board", () -> Build.BOARD);
        probe("build_hardware", () -> Build.HARDWARE);
        probe("build_fingerprint", () -> Build.FINGERPRINT);
        probe("build_id", () -> Build.ID);
        probe("build_display", () -> Build.DISPLAY);
        probe("build_type", () -> Build.TYPE);
        probe("build_tags", () -> Build.TAGS);
        probe("build_bootloader", () -> Build.BOOTLOADER);
        probe("build_radio", () -> Build.getRadioVersion());
        // getSerial needs a privileged permission, and a denial is recorded as ERR. The field read
        // on the next line is kept for comparison.
        probe("build_serial", () -> Build.getSerial());
        probe("build_serial_field", () -> Build.SERIAL);
        probe("supported_abis", () -> String.join(",", Build.SUPPORTED_ABIS));
        // SoC fields are API 31+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            probe("build_soc_model", () -> Build.SOC_MODEL);
            probe("build_soc_manufacturer", () -> Build.SOC_MANUFACTURER);
        }

        // ---- Build.VERSION.* ----
        probe("os_release", () -> Build.VERSION.RELEASE);
        probe("os_sdk_int", () -> String.valueOf(Build.VERSION.SDK_INT));
        // Reads SDK_INT through reflection as a cross-check of the direct read.
        probe("os_sdk_int_reflect", () -> {
            try {
                java.lang.reflect.Field f = Build.VERSION.class.getDeclaredField("SDK_INT");
                f.setAccessible(true);
                // Modifiers are reported alongside the reflected value so it can be compared with
                // the direct read above.
                return "reflect=" + f.getInt(null) + " modifiers=" + f.getModifiers();
            } catch (Exception e) {
                return "ERR:" + e;
            }
        });
        probe("os_security_patch", () -> Build.VERSION.SECURITY_PATCH);

        // ---- android.os.SystemProperties (hidden API; probed by name) ----
        for (String p : new String[]{
            "ro.product.model", "ro.product.brand", "ro.product.manufacturer",
            "ro.serialno", "ro.boot.serialno", "ro.build.fingerprint",
            "ro.hardware", "ro.board.platform", "ro.product.board",
            "ro.bootloader", "gsm.version.baseband", "net.hostname"}) {
            // Each key gets its own probe, so a reflection failure only marks that key.
            probe("prop:" + p, () -> sysprop(p));
        }
        probe("os.version", () -> System.getProperty("os.version"));

        // ---- MAC sources ----
        probe("wifi_mac_wifiinfo", () -> {
            android.net.wifi.WifiManager wm =
                    (android.net.wifi.WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            @SuppressWarnings("deprecation")
            android.net.wifi.WifiInfo wi = wm.getConnectionInfo();
            return wi.getMacAddress() + " bssid=" + wi.getBSSID() + " ssid=" + wi.getSSID();
        });
        probe("mac_networkinterface", () -> {
            StringBuilder sb = new StringBuilder();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces without a hardware address, such as loopback, return null and are
                // skipped. The result is an empty string when none have one.
                byte[] ha = ni.getHardwareAddress();
                if (ha != null) sb.append(ni.getName()).append(":")
                    .append(hexColon(ha)).append(" ");
            }
            return sb.toString().trim();
        });
        probe("bluetooth_mac", () -> {
            android.bluetooth.BluetoothAdapter ba =
                    android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            return ba == null ? "<no adapter>" : ba.getAddress() + " name=" + ba.getName();
        });

        // ---- hostname ----
        probe("hostname_getprop", () -> sysprop("net.hostname"));

        // ---- TelephonyManager hardware-ish IDs ----
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        probe("imei", () -> tm.getImei());
        probe("meid", () -> tm.getMeid());
        probe("subscriber_id", tm::getSubscriberId);
        probe("iccid_tm", tm::getSimSerialNumber);
        probe("phone_number_tm", tm::getLine1Number);
        probe("sim_operator", tm::getSimOperator);
        probe("sim_operator_name", tm::getSimOperatorName);
        probe("network_operator", tm::getNetworkOperator);
        probe("network_operator_name", tm::getNetworkOperatorName);
        probe("sim_country_iso", tm::getSimCountryIso);
        probe("network_country_iso", tm::getNetworkCountryIso);
        // These guards keep calls below their minimum API level out entirely, so no key is
        // written, rather than recording a NoSuchMethodError.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            probe("imei_tac", tm::getTypeAllocationCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            probe("manufacturer_code", tm::getManufacturerCode);

        // ---- carrier identity ----
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            probe("sim_carrier_id", () -> String.valueOf(tm.getSimCarrierId()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            probe("sim_specific_carrier_id", () ->
                String.valueOf(tm.getSimSpecificCarrierId()));

        // ---- timezone / locale ----
        probe("tz", () -> TimeZone.getDefault().getID());
        probe("locale", () -> java.util.Locale.getDefault().toLanguageTag());

        // ---- Bluetooth address via Settings.Secure ----
        probe("bt_addr_settings", () ->
            Settings.Secure.getString(cr, "bluetooth_address"));

        // ---- SubscriptionManager ----
        probe("subscriptioninfo", () -> {
            SubscriptionManager sm = (SubscriptionManager)
                    ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            java.util.List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            if (subs == null || subs.isEmpty()) return "<none>";
            StringBuilder sb = new StringBuilder();
            for (SubscriptionInfo si : subs) {
                sb.append("[iccid=").append(si.getIccId());
                // getMccString and getMncString exist only from API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sb.append(" mcc=").append(si.getMccString())
                      .append(" mnc=").append(si.getMncString());
                }
                sb.append(" carrier=").append(si.getCarrierName()).append("] ");
            }
            return sb.toString().trim();
        });

        // ---- Settings.Global ----
        probe("adb_enabled", () ->
            String.valueOf(Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, -1)));
        probe("dev_options", () ->
            String.valueOf(Settings.Global.getInt(cr,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1)));

        put("PROBE", "done");

        // file dump to the Download folder
        try {
            java.io.File dir = new java.io.File("/sdcard/Download");
            java.io.File f = new java.io.File(dir, "pkprobe.txt");
            // Passing false truncates any earlier dump. A failure here is only logged and never
            // shown on screen.
            java.io.FileWriter w = new java.io.FileWriter(f, false);
            w.write(file.toString());
            w.close();
            Log.w(TAG, "wrote " + f.getAbsolutePath());
        } catch (Throwable t) {
            Log.w(TAG, "file dump failed: " + t.getMessage());
        }
    }

    /**
     * Read lets lambdas throw checked exceptions, which probe then records.
     */
    private interface Read { String get() throws Throwable; }

    // android.os.SystemProperties via reflection (hidden API)
    private static String sysprop(String key) throws Exception {
        Class<?> sp = Class.forName("android.os.SystemProperties");
        Method get = sp.getMethod("get", String.class);
        return (String) get.invoke(null, key);
    }

    private static String hex(byte[] b) {
        if (b == null) return "<null>";
        StringBuilder sb = new StringBuilder();
        // %02x on a Byte prints the unsigned value, so {0x0A, (byte)0xFF} becomes "0aff". A null
        // array gives "<null>".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String hexColon(byte[] b) {
        if (b == null) return "<null>";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) sb.append(':');
            // Bytes print in uppercase and are joined by colons, so {0x02, 0x00, (byte)0xAB}
            // becomes "02:00:AB".
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }
}
