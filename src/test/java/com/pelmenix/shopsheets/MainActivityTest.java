package com.pelmenix.shopsheets;

import static com.pelmenix.shopsheets.TestApp.cell;
import static com.pelmenix.shopsheets.TestApp.status;
import static com.pelmenix.shopsheets.TestApp.text;
import static com.pelmenix.shopsheets.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.startServer();
    }

    private static String day(MainActivity a) {
        return ((Spinner) a.findViewById(R.id.spinnerDow)).getSelectedItem().toString();
    }

    @Test
    public void launcherStartsANewSheetForToday() {
        MainActivity a = TestApp.start(TestApp.launcherIntent()).get();

        assertEquals(10, ((LinearLayout) a.findViewById(R.id.tasksContainer)).getChildCount());
        Date today = new Date();
        assertEquals(new SimpleDateFormat("MM/dd/yy", Locale.US).format(today), text(a, R.id.inputDate));
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(today), day(a));
        assertTrue(status(a), status(a).startsWith("New sheet"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void resumeFillsTheDraftAndBadJsonGivesAFreshSheet() {
        String draft = "{\"fullName\":\"Dana Reyes\",\"fields\":{\"dow\":\"Wednesday\",\"date\":\"3-4-2026\","
                + "\"punchIn\":\"7:05 am\",\"punchOut\":\"3:30pm\"},\"tasks\":[[\"U12\",\"50100\",\"WO-9\",\"2.5\","
                + "\"Replaced brake pads on both front wheels and checked rotor wear\",\"x\",\"\",\"\"]]}";
        MainActivity a = TestApp.start(TestApp.mode(MainActivity.MODE_RESUME)
                .putExtra(MainActivity.EXTRA_DRAFT_JSON, draft)).get();

        assertEquals("Resumed your saved sheet.", status(a));
        assertEquals("Dana Reyes", text(a, R.id.inputName));
        assertEquals("03/04/26", text(a, R.id.inputDate));
        assertEquals("Wednesday", day(a));
        assertEquals("0705", text(a, R.id.inputPunchIn));
        assertEquals("1530", text(a, R.id.inputPunchOut));
        assertEquals("WO-9", cell(a, 0, 2).getText().toString());
        assertEquals("Replaced brake pads on both front wheels and", cell(a, 0, 4).getText().toString());
        assertEquals("checked rotor wear", cell(a, 0, 5).getText().toString());

        MainActivity bad = TestApp.start(TestApp.mode(MainActivity.MODE_RESUME)
                .putExtra(MainActivity.EXTRA_DRAFT_JSON, "{not json")
                .putExtra(MainActivity.EXTRA_MECHANIC_NAME, "Lee Park")).get();
        assertTrue(status(bad), status(bad).startsWith("Could not apply draft: "));
        assertEquals("Lee Park", text(bad, R.id.inputName));
        assertEquals("", cell(bad, 0, 0).getText().toString());
    }

    @Test
    public void continueShowsTheSheetKeptOnThePhone() {
        ActivityController<MainActivity> first = TestApp.start(TestApp.launcherIntent());
        type(first.get(), R.id.inputName, "Dana Reyes");
        cell(first.get(), 3, 0).setText("U7");
        cell(first.get(), 3, 6).setText("Topped up coolant");
        first.pause().stop().destroy();

        MainActivity a = TestApp.start(TestApp.mode(MainActivity.MODE_CONTINUE)).get();
        assertEquals("Dana Reyes", text(a, R.id.inputName));
        assertEquals("U7", cell(a, 3, 0).getText().toString());
        assertEquals("Topped up coolant", cell(a, 3, 6).getText().toString());
    }

    @Test
    public void rotatingKeepsTheSheetBeingFilled() {
        ActivityController<MainActivity> c = TestApp.start(TestApp.launcherIntent());
        type(c.get(), R.id.inputName, "Dana Reyes");
        type(c.get(), R.id.inputDate, "03/04/26");
        cell(c.get(), 2, 0).setText("U7");
        c.recreate();

        assertEquals("Dana Reyes", text(c.get(), R.id.inputName));
        assertEquals("03/04/26", text(c.get(), R.id.inputDate));
        assertEquals("U7", cell(c.get(), 2, 0).getText().toString());
    }

    @Test
    public void exitFromTheViewClearsTheKeptSheet() {
        ActivityController<MainActivity> first = TestApp.start(TestApp.launcherIntent());
        MainActivity a = first.get();
        type(a, R.id.inputName, "Dana Reyes");
        cell(a, 0, 0).setText("U7");
        TestApp.press(a, TestApp.viewSheet(a), R.id.btnViewExit);
        assertTrue(a.isFinishing());
        first.pause().stop().destroy();

        MainActivity b = TestApp.start(TestApp.mode(MainActivity.MODE_CONTINUE)).get();
        assertEquals("", cell(b, 0, 0).getText().toString());
        assertEquals("Dana Reyes", text(b, R.id.inputName));
    }

    @Test
    public void exitRemembersTheMechanicForTheNextSheet() {
        ActivityController<MainActivity> first = TestApp.start(TestApp.launcherIntent());
        type(first.get(), R.id.inputName, "  Dana Reyes ");
        cell(first.get(), 0, 0).setText("U7");
        first.get().findViewById(R.id.btnExit).performClick();
        first.pause().stop().destroy();

        MainActivity a = TestApp.start(TestApp.launcherIntent()).get();
        assertEquals("Dana Reyes", text(a, R.id.inputName));
        assertEquals("", cell(a, 0, 0).getText().toString());
    }

    @Test
    public void pickedDateAndTimeStandThroughSaveAndSubmit() throws Exception {
        MainActivity a = TestApp.start(TestApp.launcherIntent()).get();
        type(a, R.id.inputName, "Dana Reyes");
        cell(a, 0, 0).setText("U7");

        a.findViewById(R.id.inputDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, Calendar.MARCH, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.inputPunchIn).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("6:30", text(a, R.id.inputPunchIn));

        a.findViewById(R.id.btnSave).performClick();
        TestApp.await(() -> !status(a).equals("Saving..."));
        assertEquals("Saved locally and to shop server.", status(a));
        assertEquals("03/04/26", text(a, R.id.inputDate));
        assertEquals("Wednesday", day(a));

        a.findViewById(R.id.btnSubmit).performClick();
        TestApp.await(() -> !status(a).equals("Submitting..."));
        assertEquals("Submitted 1 row(s) to Master Sheet.", status(a));
        List<String> sheet = Files.readAllLines(TestApp.DATA.toPath().resolve("master-sheet.csv"));
        assertEquals("Dana Reyes,Wednesday,03/04/26,0630,,U7,,,,,", sheet.get(sheet.size() - 1));
    }
}
