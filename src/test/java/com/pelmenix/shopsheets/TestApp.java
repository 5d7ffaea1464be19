package com.pelmenix.shopsheets;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Joins the tests to the app as it runs: the shop-server stand-in from stubs/ as its own process
 * (data in target/stub-data), MainActivity started by an intent, and the wait for its network replies.
 */
final class TestApp {

    static final File DATA = new File("target/stub-data");
    private static Process server;

    private TestApp() {}

    /**
     * Points the app's server setting at the stand-in and starts it, unless it already answers. Each
     * test class calls it first: MainActivity reads the setting once, when the class is loaded.
     */
    static synchronized void startServer() throws Exception {
        if (System.getProperty("shopsheets.server") == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("shopsheets.server", "http://127.0.0.1:" + free.getLocalPort());
            }
        }
        if (answers()) return;
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java",
                String.valueOf(port()), DATA.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
    }

    static synchronized void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    private static int port() {
        String s = System.getProperty("shopsheets.server");
        return Integer.parseInt(s.substring(s.lastIndexOf(':') + 1));
    }

    private static boolean answers() {
        try (Socket ignored = new Socket("127.0.0.1", port())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The intent Android starts the app with: MAIN/LAUNCHER, resolved from the manifest. */
    static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent mode(String mode) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_MODE, mode);
    }

    /** Presses View Sheet and starts ViewSheetActivity with the intent MainActivity asked for. */
    static ViewSheetActivity viewSheet(MainActivity a) {
        a.findViewById(R.id.btnViewSheet).performClick();
        Intent view = shadowOf(a).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ViewSheetActivity.class, view).setup().get();
    }

    /** Presses a button of the view and hands its result back to MainActivity, as Android does. */
    static void press(MainActivity a, ViewSheetActivity v, int buttonId) {
        v.findViewById(buttonId).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
    }

    /** Runs the main looper until cond holds: replies come from netExec through mainHandler. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.statusText)).getText().toString();
    }

    static void type(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(MainActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Cell of a task block: 0 unit, 1 mileage, 2 WO, 3 total; 4.. note lines; then done, wip, parts. */
    static EditText cell(MainActivity a, int task, int index) {
        LinearLayout section = (LinearLayout) ((LinearLayout) a.findViewById(R.id.tasksContainer)).getChildAt(task);
        List<EditText> cells = new ArrayList<>();
        collect(section, cells);
        return cells.get(index);
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (!(v instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
