package com.pelmenix.shopsheets;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the shop server for the newest app version (its /version.json: versionCode, versionName,
 * apkUrl) and posts a notification whose tap opens the APK's address to install it.
 */
public final class UpdateChecker {

    private static final String PREFS = "cci_update_check";
    private static final String KEY_LAST_CHECK = "last_check";
    private static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    private static final String CHANNEL_ID = "app_updates";
    private static final int NOTIFICATION_ID = 7301;

    public static final class Result {
        public boolean updateAvailable;
        public String remoteName = "";
        public String apkUrl = "";
    }

    private UpdateChecker() {}

    /** True at most once every CHECK_INTERVAL_MS; a true answer starts the next interval. */
    public static boolean shouldCheck(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (now - p.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) return false;
        p.edit().putLong(KEY_LAST_CHECK, now).apply();
        return true;
    }

    /** Runs off the main thread; any failure means no update. */
    public static Result check(Context context) {
        Result r = new Result();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(MainActivity.SERVER + "/version.json").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != 200) return r;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
            }
            JSONObject v = new JSONObject(bos.toString("UTF-8"));
            long installed = PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            r.remoteName = v.optString("versionName", "");
            r.apkUrl = v.optString("apkUrl", "");
            r.updateAvailable = v.optLong("versionCode", 0L) > installed;
        } catch (Exception ignored) {
            // no update
        } finally {
            if (conn != null) conn.disconnect();
        }
        return r;
    }

    public static void notifyUpdate(Context context, Result r) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse(r.apkUrl)), PendingIntent.FLAG_IMMUTABLE);
        nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Update available: v" + r.remoteName)
                .setContentText("Tap to download and install.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
