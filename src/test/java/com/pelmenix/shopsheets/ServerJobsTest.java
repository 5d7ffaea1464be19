package com.pelmenix.shopsheets;

import static com.pelmenix.shopsheets.TestApp.cell;
import static com.pelmenix.shopsheets.TestApp.status;
import static com.pelmenix.shopsheets.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Save, Submit and Print through MainActivity against the shop-server stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final Path SHEET = TestApp.DATA.toPath().resolve("master-sheet.csv");
    private static final File SPOOL = new File(TestApp.DATA, "print-spool");

    @BeforeClass
    public static void server() throws Exception {
        TestApp.startServer();
    }

    private static MainActivity sheet(String name) {
        MainActivity a = TestApp.start(TestApp.launcherIntent()).get();
        type(a, R.id.inputName, name);
        return a;
    }

    private static long rows() throws Exception {
        return Files.exists(SHEET) ? Files.readAllLines(SHEET).size() : 0;
    }

    private static int spooled() {
        String[] jobs = SPOOL.list();
        return jobs == null ? 0 : jobs.length;
    }

    @Test
    public void saveStoresTheDraftOnTheServer() throws Exception {
        MainActivity a = sheet("Sam Ortiz");
        cell(a, 1, 0).setText("U42");
        cell(a, 1, 4).setText("Replaced serpentine belt");
        a.findViewById(R.id.btnSave).performClick();
        TestApp.await(() -> !status(a).equals("Saving..."));

        assertEquals("Saved locally and to shop server.", status(a));
        String draft = new String(Files.readAllBytes(TestApp.DATA.toPath().resolve("drafts/Sam_Ortiz.json")));
        assertTrue(draft, draft.contains("[\"U42\",\"\",\"\",\"\",\"Replaced serpentine belt\""));
    }

    @Test
    public void submitAppendsTheRowsOnce() throws Exception {
        MainActivity a = sheet("Sam Ortiz");
        cell(a, 0, 0).setText("U1");
        cell(a, 2, 1).setText("81200");
        long before = rows();
        a.findViewById(R.id.btnSubmit).performClick();
        TestApp.await(() -> !status(a).equals("Submitting..."));

        assertEquals("Submitted 2 row(s) to Master Sheet.", status(a));
        assertEquals(before + 2, rows());
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Already submitted. Press Exit.", status(a));
    }

    @Test
    public void printSpoolsTheSheet() throws Exception {
        MainActivity a = sheet("Sam Ortiz");
        cell(a, 0, 0).setText("U9");
        int before = spooled();
        a.findViewById(R.id.btnPrint).performClick();
        TestApp.await(() -> !status(a).equals("Sending print..."));

        assertEquals("Sent to shop printer.", status(a));
        assertEquals(before + 1, spooled());
    }

    @Test
    public void missingNameOrTasksPostNothingAndAFailedPrintOffersSharing() throws Exception {
        MainActivity a = sheet("");
        long before = rows();
        a.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter Full Name before saving.", status(a));
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter Full Name before submit.", status(a));
        type(a, R.id.inputName, "Sam Ortiz");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Nothing to submit — fill at least one task.", status(a));
        assertEquals(before, rows());

        TestApp.stopServer();
        try {
            a.findViewById(R.id.btnPrint).performClick();
            TestApp.await(() -> !status(a).equals("Sending print..."));
            assertTrue(status(a), status(a).startsWith("Print failed: "));
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        } finally {
            TestApp.startServer();
        }
    }
}
