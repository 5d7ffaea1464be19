package com.pelmenix.shopsheets;

import static com.pelmenix.shopsheets.TestApp.status;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launch's update check against version.json in the stand-in's data folder (manifest: versionCode 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private static final File VERSION = new File(TestApp.DATA, "version.json");

    @BeforeClass
    public static void server() throws Exception {
        TestApp.startServer();
    }

    @After
    public void noVersionFile() {
        VERSION.delete();
    }

    private static int notifications(MainActivity a) {
        return shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    private static void serve(int code, String name) throws Exception {
        Files.writeString(VERSION.toPath(), "{\"versionCode\":" + code + ",\"versionName\":\"" + name
                + "\",\"apkUrl\":\"" + MainActivity.SERVER + "/shopsheets.apk\"}");
    }

    @Test
    public void newerVersionIsNotified() throws Exception {
        serve(2, "1.1");
        MainActivity a = TestApp.start(TestApp.launcherIntent()).get();
        TestApp.await(() -> status(a).startsWith("Update"));

        assertEquals("Update available: v1.1 — check notification to install.", status(a));
        assertEquals(1, notifications(a));
    }

    @Test
    public void sameVersionPostsNothing() throws Exception {
        serve(1, "1.0");
        MainActivity a = TestApp.start(TestApp.launcherIntent()).get();
        // The save goes out on the same network thread after the check, so its answer comes after.
        TestApp.type(a, R.id.inputName, "Sam Ortiz");
        a.findViewById(R.id.btnSave).performClick();
        TestApp.await(() -> !status(a).equals("Saving..."));

        assertEquals("Saved locally and to shop server.", status(a));
        assertEquals(0, notifications(a));
    }
}
