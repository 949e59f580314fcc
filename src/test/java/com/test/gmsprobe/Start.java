/*
 * Host-side start for the probe. It gives the GSF provider a random android_id and the MediaDrm
 * shadow 32 random unique-id bytes. It then launches the app's launcher activity and prints the
 * screen text and the dump file. gservices and launch are static so that MainActivityTest can
 * share them; launch clears the log first because dumped() reads it to tell when the worker is
 * done.
 */
package com.test.gmsprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.test.gmsprobe.stubs.GservicesProvider;
import com.test.gmsprobe.stubs.ShadowMediaDrm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;

/**
 * The start: does the host's part and no more. It gives the device a GSF android_id and a Widevine
 * unique id, starts MainActivity from the launcher intent, then prints the screen and the dump.
 * Run it with `mvn test -Dtest=Start`; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * A plain JVM path, so under Robolectric this file is on the host's filesystem.
     */
    static final Path DUMP = Paths.get("/sdcard/Download/pkprobe.txt");

    @Test
    public void start() throws Exception {
        SecureRandom random = new SecureRandom();
        // Long.toHexString drops leading zeros, so the id has at most 16 hex digits and can be
        // shorter.
        gservices(Long.toHexString(random.nextLong()));
        byte[] uniqueId = new byte[32];
        random.nextBytes(uniqueId);
        ShadowMediaDrm.setDeviceProperty(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID, uniqueId);
        System.out.println(launch());
        System.out.println("---- " + DUMP);
        System.out.println(new String(Files.readAllBytes(DUMP)));
    }

    /** Registers the gservices stand-in; it holds androidId under android_id unless that is null. */
    static void gservices(String androidId) {
        // The provider is set up even when androidId is null, so the app's query reaches a
        // provider and gets an empty cursor rather than no provider at all.
        Robolectric.setupContentProvider(GservicesProvider.class, GservicesProvider.AUTHORITY);
        if (androidId == null) return;
        ContentValues row = new ContentValues();
        row.put("key", "android_id");
        row.put("value", androidId);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://" + GservicesProvider.AUTHORITY), row);
    }

    /**
     * Starts the launcher's activity and idles the main looper until the worker has written its dump
     * and the screen holds PROBE=done and the listener results, or 30 seconds pass. Returns the screen.
     */
    @SuppressWarnings("unchecked")
    static String launch() throws Exception {
        new File("/sdcard/Download").mkdirs();
        // The log is cleared so that dumped() and the test's log check only see lines from this
        // launch, not from an earlier one in the same test.
        ShadowLog.clear();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The activity class comes from the launcher intent's component, so the manifest decides
        // which activity gets started.
        Class<? extends Activity> main =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This assumes the layout root is a ViewGroup whose first child is the TextView. Any other
        // layout throws ClassCastException here.
        TextView screen = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        long end = System.currentTimeMillis() + 30_000;
        String text;
        do {
            // The sleep gives worker threads time to run, and idle() runs whatever they have
            // posted to the main looper, including screen updates.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            text = screen.getText().toString();
        } while (!(dumped() && text.contains("PROBE=done") && text.contains("app_set_id=")
                && text.contains("firebase_installation_id=")) && System.currentTimeMillis() < end);
        return text;
    }

    private static boolean dumped() {
        // Either line counts, because the worker logs one of them once its file write has been
        // tried, whether it worked or not.
        return ShadowLog.getLogsForTag("PKPROBE").stream()
                .anyMatch(l -> l.msg.startsWith("wrote ") || l.msg.startsWith("file dump failed"));
    }
}
