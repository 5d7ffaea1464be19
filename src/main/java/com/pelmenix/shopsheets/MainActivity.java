/*
 * Lets a mechanic fill in a daily shop sheet, keep it on the phone and send it to a shop server.
 * The sheet holds a name, day, date, clock times and ten task blocks. onCreate binds the views,
 * builds the task grid, then fills the form by one of four paths: reload stored prefs after
 * recreation, apply a draft JSON passed in the intent, continue the stored sheet, or start blank.
 * Save, Submit and Print read the form into JSON (draft, master rows, or HTML rendered from an
 * asset template) and post it on one background thread. Each result returns to the main thread
 * through a Handler, which updates the status line and buttons. onPause stores the form unless
 * Exit has just wiped it, and result codes from the sheet viewer route back to the same actions.
 */
package com.pelmenix.shopsheets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Intent extra keys and mode values read in onCreate. MODE_NEW is never compared directly: any
     * mode other than resume-with-a-draft or continue falls through to the blank-sheet branch.
     */
    public static final String EXTRA_DRAFT_JSON    = "draft_json";
    public static final String EXTRA_MECHANIC_NAME = "mechanic_name";
    public static final String EXTRA_MODE          = "mode";
    public static final String MODE_CONTINUE       = "continue";
    public static final String MODE_NEW            = "new";
    public static final String MODE_RESUME         = "resume";

    /** The shop server; the JVM property shopsheets.server points it elsewhere (the stand-in in stubs/). */
    static final String SERVER = System.getProperty("shopsheets.server", "http://203.0.113.10");
    /**
     * Name of the SharedPreferences file that holds the sheet being filled. persistLocal writes
     * it, loadPrefs reads it and clearLocalSheetData empties it.
     */
    private static final String PREFS        = "cci_shop_sheets";

    /**
     * Number of task sections. The tasks array, the draft's tasks array and the prefs keys t0_ to
     * t9_ all follow this count.
     */
    private static final int TASK_COUNT = 10;
    /** Note lines per task; text wraps (no horizontal strip). */
    private static final int NOTE_LINES = 11;

    /**
     * Header labels, in the same left-to-right order as the cells buildTaskSection adds to each
     * data row.
     */
    private static final String[] TOP_HEADERS    = { "Unit #", "Mileage", "WO #", "Total" };
    private static final String[] STATUS_HEADERS = { "Done (X)", "WIP (X)", "Parts (X)" };

    private EditText  inputName, inputDate, inputPunchIn, inputLunchOut, inputLunchIn, inputPunchOut;
    private Spinner   spinnerDow;
    private LinearLayout tasksContainer;
    private TextView      statusText;
    private Button        btnViewSheet, btnSave, btnSubmit, btnPrint, btnExit;
    /**
     * One TaskBlock per task section, filled by buildAllTasks. Every reader and writer of the form
     * assumes all TASK_COUNT entries and their EditTexts exist, so buildAllTasks must run before
     * any of them.
     */
    private final TaskBlock[] tasks = new TaskBlock[TASK_COUNT];
    /**
     * Shared date state. The date picker opens on it and writes the chosen day into it,
     * ensureTodayDateAndDay resets it to now, and both date formatters read from it.
     */
    private final Calendar   calendar = Calendar.getInstance();

    /**
     * A single thread, so the update check and every POST run one at a time in the order they were
     * queued. onDestroy shuts it down.
     */
    private final ExecutorService netExec = Executors.newSingleThreadExecutor();
    /**
     * Callbacks from netExec are posted through this handler because views may only be touched on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * submitDone and printDone block a repeat submit or print after a success until
     * clearSheetForNew resets them. exited stops onPause from writing the sheet back after Exit
     * has cleared the prefs.
     */
    private boolean submitDone = false;
    private boolean printDone  = false;
    private boolean exited     = false;

    /**
     * Holds only references to one task section's EditTexts. buildTaskSection sets them once and
     * the data methods read and write through them.
     */
    private static final class TaskBlock {
        EditText unit, mileage, wo, total, done, wip, parts;
        final EditText[] notes = new EditText[NOTE_LINES];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        inputName     = findViewById(R.id.inputName);
        spinnerDow    = findViewById(R.id.spinnerDow);
        inputDate     = findViewById(R.id.inputDate);
        inputPunchIn  = findViewById(R.id.inputPunchIn);
        inputLunchOut = findViewById(R.id.inputLunchOut);
        inputLunchIn  = findViewById(R.id.inputLunchIn);
        inputPunchOut = findViewById(R.id.inputPunchOut);
        tasksContainer = findViewById(R.id.tasksContainer);
        statusText    = findViewById(R.id.statusText);
        btnViewSheet  = findViewById(R.id.btnViewSheet);
        btnSave       = findViewById(R.id.btnSave);
        btnSubmit     = findViewById(R.id.btnSubmit);
        btnPrint      = findViewById(R.id.btnPrint);
        btnExit       = findViewById(R.id.btnExit);

        // The spinner lists the days_of_week array resource. The day-index arithmetic further down
        // treats position 0 as Monday.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.days_of_week, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDow.setAdapter(adapter);

        // Must come before the branches below, because clearSheetForNew, loadPrefs and applyDraft
        // all write into the task EditTexts.
        buildAllTasks();

        inputDate.setOnClickListener(v -> showDatePicker());
        wireTimePicker(inputPunchIn);
        wireTimePicker(inputLunchOut);
        wireTimePicker(inputLunchIn);
        wireTimePicker(inputPunchOut);

        // The viewer receives an HTML snapshot of the current form. Its result code comes back in
        // onActivityResult, which can trigger save, submit, print or exit.
        btnViewSheet.setOnClickListener(v -> {
            normalizeFields();
            Intent i = new Intent(this, ViewSheetActivity.class);
            i.putExtra(ViewSheetActivity.EXTRA_HTML, buildSheetHtml());
            startActivityForResult(i, REQ_VIEW_SHEET);
        });
        btnSave.setOnClickListener(v -> onSave());
        btnSubmit.setOnClickListener(v -> onSubmit());
        btnPrint.setOnClickListener(v -> onPrint());
        // Exit saves a non-blank name to the mechanic profile, wipes the stored sheet, then sets
        // exited before finishing. The onPause that follows finishAffinity then skips
        // persistLocal, so the cleared prefs stay empty.
        btnExit.setOnClickListener(v -> {
            if (inputName.getText() != null && inputName.getText().toString().trim().length() > 0) {
                MechanicProfile.setName(this, inputName.getText().toString().trim());
            }
            clearLocalSheetData();
            exited = true;
            finishAffinity();
        });

        // Each extra is null when there is no intent. The mechanic name falls back to the stored
        // profile name when the extra is missing or blank.
        String mode = getIntent() != null ? getIntent().getStringExtra(EXTRA_MODE) : null;
        String draftJson = getIntent() != null ? getIntent().getStringExtra(EXTRA_DRAFT_JSON) : null;
        String mechanic = getIntent() != null ? getIntent().getStringExtra(EXTRA_MECHANIC_NAME) : null;
        if (mechanic == null || mechanic.trim().isEmpty()) {
            mechanic = MechanicProfile.getName(this);
        }

        // A saved instance state outranks the intent's mode. A recreated activity therefore
        // reloads what onPause stored, instead of reapplying the launch draft or wiping the sheet.
        if (savedInstanceState != null) {
            loadPrefs(); // recreated (e.g. rotated): onPause kept the sheet being filled
        } else if (MODE_RESUME.equals(mode) && draftJson != null && !draftJson.isEmpty()) {
            clearSheetForNew();
            try {
                applyDraft(new JSONObject(draftJson));
                if ((inputName.getText() == null || inputName.getText().toString().trim().isEmpty())
                        && mechanic != null && !mechanic.isEmpty()) {
                    inputName.setText(mechanic);
                }
                // Only an empty date is replaced with today. A date taken from the draft is kept
                // even if it is not today.
                if (inputDate.getText() == null || inputDate.getText().toString().trim().isEmpty()) {
                    ensureTodayDateAndDay();
                }
                setStatus("Resumed your saved sheet.");
            } catch (Exception e) {
                clearSheetForNew();
                if (mechanic != null && !mechanic.isEmpty()) {
                    inputName.setText(mechanic);
                }
                ensureTodayDateAndDay();
                setStatus("Could not apply draft: " + e.getMessage());
            }
        } else if (MODE_CONTINUE.equals(mode)) {
            loadPrefs();
            if (fullName().isEmpty() && mechanic != null && !mechanic.isEmpty()) {
                inputName.setText(mechanic);
            }
            normalizeFields();
            setStatus("Continued the sheet kept on this phone.");
        } else {
            clearSheetForNew();
            clearLocalSheetData();
            if (mechanic != null && !mechanic.isEmpty()) {
                inputName.setText(mechanic);
            }
            ensureTodayDateAndDay();
            setStatus("New sheet — fill and Save/Submit when ready.");
        }

        // Whichever branch ran, a non-blank name on the form becomes the stored profile name.
        if (inputName.getText() != null && inputName.getText().toString().trim().length() > 0) {
            MechanicProfile.setName(this, inputName.getText().toString().trim());
        }

        maybeRequestNotifPermission();
        maybeCheckUpdateOnLaunch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running network task and discards queued ones that have not
        // started.
        netExec.shutdownNow();
    }

    /**
     * Request code passed to requestPermissions for the notification prompt.
     */
    private static final int REQ_NOTIF_PERMISSION = 4401;

    private void maybeRequestNotifPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions there
        // is nothing to request. The update notice below is posted as a notification.
        if (Build.VERSION.SDK_INT < 33) return;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(this,
                new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF_PERMISSION);
    }

    /**
     * Runs the update check on netExec, off the main thread, only when UpdateChecker.shouldCheck
     * allows it. The notification and status line are touched only on the main thread and only
     * when an update is found. Because it shares the single executor, a save pressed right after
     * launch waits behind this check.
     */
    private void maybeCheckUpdateOnLaunch() {
        if (!UpdateChecker.shouldCheck(this)) return;
        netExec.execute(() -> {
            UpdateChecker.Result r = UpdateChecker.check(MainActivity.this);
            if (r.updateAvailable) {
                mainHandler.post(() -> {
                    UpdateChecker.notifyUpdate(MainActivity.this, r);
                    setStatus("Update available: v" + r.remoteName + " — check notification to install.");
                });
            }
        });
    }

    private void setStatus(String msg) {
        // A null message clears the status line rather than showing "null".
        statusText.setText(msg == null ? "" : msg);
    }

    // ================================================================
    //  BUILD TASKS
    // ================================================================
    private void buildAllTasks() {
        // Clearing first means a repeat call rebuilds the sections instead of adding ten more.
        // Each call also replaces the TaskBlocks, so any text typed earlier is lost.
        tasksContainer.removeAllViews();
        for (int t = 0; t < TASK_COUNT; t++) {
            tasks[t] = new TaskBlock();
            tasksContainer.addView(buildTaskSection(t));
        }
    }

    /**
     * Builds one vertical section in this order: a 1-based title, a four-column header and data
     * table, a Notes table of NOTE_LINES wrapping lines, then a three-column status table. Each
     * EditText it creates is stored into tasks[taskIndex], which must already hold a TaskBlock.
     */
    private LinearLayout buildTaskSection(int taskIndex) {
        TaskBlock tb = tasks[taskIndex];
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionLp.bottomMargin = dp(22);
        section.setLayoutParams(sectionLp);

        TextView title = new TextView(this);
        title.setText("Task " + (taskIndex + 1));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(ContextCompat.getColor(this, R.color.black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(4), 0, dp(8));
        section.addView(title);

        TableLayout top = newTable();
        TableRow topHead = new TableRow(this);
        for (String h : TOP_HEADERS) topHead.addView(makeHeaderCell(h));
        top.addView(topHead);
        TableRow topData = new TableRow(this);
        // Mileage and total use a numeric keyboard that allows decimals, while unit and WO take
        // plain text. Input type only picks the keyboard, so stored values are still strings.
        tb.unit    = makeCell(false);
        tb.mileage = makeCell(true);
        tb.wo      = makeCell(false);
        tb.total   = makeCell(true);
        topData.addView(tb.unit);
        topData.addView(tb.mileage);
        topData.addView(tb.wo);
        topData.addView(tb.total);
        top.addView(topData);
        section.addView(top);

        TableLayout notesTable = newTable();
        LinearLayout.LayoutParams notesLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notesLp.topMargin = dp(6);
        notesTable.setLayoutParams(notesLp);
        TableRow notesHead = new TableRow(this);
        notesHead.addView(makeHeaderCell("Notes"));
        notesTable.addView(notesHead);
        for (int i = 0; i < NOTE_LINES; i++) {
            TableRow nr = new TableRow(this);
            // Each note line wraps and grows to at most six visible lines. Joined and re-split
            // notes rely on this wrapping instead of horizontal scrolling.
            EditText line = makeCell(false);
            line.setSingleLine(false);
            line.setMaxLines(6);
            line.setMinLines(1);
            line.setHorizontallyScrolling(false);
            line.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            line.setGravity(Gravity.TOP | Gravity.START);
            line.setPadding(dp(8), dp(8), dp(8), dp(8));
            line.setBackgroundResource(R.drawable.note_line_border);
            tb.notes[i] = line;
            nr.addView(line);
            notesTable.addView(nr);
        }
        section.addView(notesTable);

        TableLayout status = newTable();
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stLp.topMargin = dp(6);
        status.setLayoutParams(stLp);
        TableRow stHead = new TableRow(this);
        for (String h : STATUS_HEADERS) stHead.addView(makeHeaderCell(h));
        status.addView(stHead);
        TableRow stData = new TableRow(this);
        // The status cells are plain text. marked treats any non-blank content as a tick, not only
        // an X.
        tb.done  = makeCell(false);
        tb.wip   = makeCell(false);
        tb.parts = makeCell(false);
        stData.addView(tb.done);
        stData.addView(tb.wip);
        stData.addView(tb.parts);
        status.addView(stData);
        section.addView(status);

        return section;
    }

    private TableLayout newTable() {
        TableLayout tl = new TableLayout(this);
        tl.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stretching all columns, together with weight 1 and width 0 on each cell, gives every
        // column in a table an equal share of the width.
        tl.setStretchAllColumns(true);
        return tl;
    }

    private TextView makeHeaderCell(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(ContextCompat.getColor(this, R.color.black));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(R.drawable.header_cell_border);
        tv.setPadding(dp(4), dp(8), dp(4), dp(8));
        tv.setMinHeight(dp(36));
        // Width 0 with weight 1 splits the row evenly. MATCH_PARENT height keeps the cells in a
        // row the same height.
        tv.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return tv;
    }

    private EditText makeCell(boolean numeric) {
        EditText et = new EditText(this);
        et.setBackgroundResource(R.drawable.cell_border);
        et.setGravity(Gravity.CENTER);
        et.setTextColor(ContextCompat.getColor(this, R.color.black));
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        et.setPadding(dp(4), dp(8), dp(4), dp(8));
        et.setSingleLine(true);
        et.setMinHeight(dp(36));
        // Autofill is off so the system does not offer saved suggestions inside the grid cells.
        et.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        if (numeric) et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else         et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return et;
    }

    /**
     * Converts dp to whole pixels for the current screen density, rounding. For example, 22 dp at
     * density 2.0 gives 44 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    // ================================================================
    //  PICKERS / FORMAT
    // ================================================================
    private void wireTimePicker(EditText field) {
        // The picker opens both on a tap and when the field gains focus, so moving into a time
        // field by keyboard also opens it.
        field.setOnClickListener(v -> showTimePicker(field));
        field.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) showTimePicker(field); });
    }

    private void showDatePicker() {
        // DatePickerDialog reports a 0-based month, the same as Calendar.MONTH, so the value is
        // stored without adjustment before the text and spinner are refreshed.
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateAndDow();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Opens at 7:00 unless the field's text normalises to four digits. For example, "2:30 pm"
     * becomes "1430", which opens at 14 and 30. The chosen time is written as H:mm in 24-hour form
     * with an unpadded hour, e.g. "9:05". formatMilitaryTime turns that into "0905" when the sheet
     * is exported or reloaded.
     */
    private void showTimePicker(EditText field) {
        int hour = 7, minute = 0;
        String existing = formatMilitaryTime(field.getText().toString());
        if (existing.length() == 4) {
            try {
                hour   = Integer.parseInt(existing.substring(0,2));
                minute = Integer.parseInt(existing.substring(2,4));
            } catch (NumberFormatException ignored) {}
        }
        new TimePickerDialog(this, (view, h, m) ->
                field.setText(String.format(Locale.US, "%d:%02d", h, m)),
                hour, minute, true).show();
    }

    /**
     * Sets the date and the day spinner from the current time. Calendar numbers days with SUNDAY=1
     * and MONDAY=2, so (day − 2 + 7) % 7 maps Monday to 0. Sunday gives (1−2+7)%7 = 6, and
     * Wednesday (4) gives 2. The spinner must therefore list Monday first.
     */
    private void ensureTodayDateAndDay() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);
        inputDate.setText(sdf.format(calendar.getTime()));
        int calDow = calendar.get(Calendar.DAY_OF_WEEK);
        spinnerDow.setSelection(((calDow - Calendar.MONDAY) + 7) % 7);
    }

    /**
     * Same text format and day mapping as ensureTodayDateAndDay, but for the date already chosen
     * in calendar.
     */
    private void updateDateAndDow() {
        inputDate.setText(new SimpleDateFormat("MM/dd/yy", Locale.US).format(calendar.getTime()));
        spinnerDow.setSelection(((calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY) + 7) % 7);
    }

    /**
     * Turns free-typed time text into four-digit 24-hour HHmm. For example, "7:05" becomes "0705",
     * "715" becomes "0715", "9 pm" becomes "2100", and "12:30am" becomes "0030". Null or blank
     * input gives an empty string. Text with no digits, or that fails to parse, is returned
     * trimmed but otherwise unchanged.
     */
    private static String formatMilitaryTime(String s) {
        if (s == null) return "";
        String raw = s.trim();
        if (raw.isEmpty()) return "";

        String lower = raw.toLowerCase(Locale.US);
        // am or pm is detected anywhere in the text, with optional dots, and then removed. The
        // dots left over become colons, so "7.30" goes through the h:m branch.
        boolean am = lower.matches(".*a\\.?m\\.?.*");
        boolean pm = lower.matches(".*p\\.?m\\.?.*");
        lower = lower.replaceAll("[ap]\\.?m\\.?", "").replace('.', ':').trim();

        // digits keeps only the numerals. For example, "07h30" gives "0730", which the
        // four-or-more branch splits as 07 and 30.
        String digits = lower.replaceAll("\\D", "");
        int h, m;
        try {
            if (lower.matches("\\d{1,2}:\\d{1,2}")) {
                String[] parts = lower.split(":");
                h = Integer.parseInt(parts[0]);
                m = Integer.parseInt(parts[1]);
            } else if (digits.length() == 1 || digits.length() == 2) {
                h = Integer.parseInt(digits);
                m = 0;
            } else if (digits.length() == 3) {
                h = Integer.parseInt(digits.substring(0, 1));
                m = Integer.parseInt(digits.substring(1));
            } else if (digits.length() >= 4) {
                h = Integer.parseInt(digits.substring(0, digits.length()-2));
                m = Integer.parseInt(digits.substring(digits.length()-2));
            } else {
                return raw;
            }
        } catch (Exception e) { return raw; }

        // pm adds 12 below noon and 12 am becomes 0. Hours past 23 wrap modulo 24 and minutes are
        // capped at 59, so "7:75" becomes "0759".
        if (pm && h < 12) h += 12;
        if (am && h == 12) h = 0;
        if (h > 23) h = h % 24;
        if (m > 59) m = 59;
        return String.format(Locale.US, "%02d%02d", h, m);
    }

    /**
     * Accepts month, day and year separated by /, - or . and returns MM/dd/yy, zero-padding single
     * digits. A four-digit year keeps its last two digits. A two-digit year gets 2000 added, but %
     * 100 returns it unchanged. Non-matching text is returned trimmed, and null or blank gives an
     * empty string.
     */
    private static String formatShortDate(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.isEmpty()) return "";
        Matcher m = Pattern.compile("^(\\d{1,2})[/\\-.](\\d{1,2})[/\\-.](\\d{2,4})$").matcher(t);
        if (m.find()) {
            int mo = Integer.parseInt(m.group(1));
            int dy = Integer.parseInt(m.group(2));
            int yr = Integer.parseInt(m.group(3));
            if (yr < 100) yr += 2000;
            return String.format(Locale.US, "%02d/%02d/%02d", mo, dy, yr % 100);
        }
        return t;
    }

    /**
     * Only an empty date is touched, and it is filled with today along with the day spinner. Every
     * export and save calls this first, so the date they carry is never blank.
     */
    private void normalizeFields() {
        if (inputDate.getText().toString().trim().isEmpty()) ensureTodayDateAndDay();
    }

    // ================================================================
    //  DATA
    // ================================================================
    private String fullName() { return inputName.getText().toString().trim(); }
    private String dayOfWeek() {
        Object sel = spinnerDow.getSelectedItem();
        return sel == null ? "" : sel.toString();
    }

    /**
     * Any non-blank text counts as marked, so a space-only cell does not count but "no" does.
     */
    private static boolean marked(EditText et) {
        String v = et.getText().toString().trim();
        return !v.isEmpty();
    }

    /**
     * Joins the non-blank note lines with single spaces, dropping line breaks. For example, "Oil",
     * "", "filter" becomes "Oil filter". applyDraft splits the text back into lines of up to 48
     * characters.
     */
    private static String joinNotes(TaskBlock tb) {
        StringBuilder sb = new StringBuilder();
        for (EditText line : tb.notes) {
            String v = line.getText().toString().trim();
            if (v.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * A task counts as filled when any of its cells, any note line or any status mark is
     * non-blank. Only such tasks become master rows.
     */
    private boolean taskHasData(TaskBlock tb) {
        if (!tb.unit.getText().toString().trim().isEmpty()) return true;
        if (!tb.mileage.getText().toString().trim().isEmpty()) return true;
        if (!tb.wo.getText().toString().trim().isEmpty()) return true;
        if (!tb.total.getText().toString().trim().isEmpty()) return true;
        if (!joinNotes(tb).isEmpty()) return true;
        return marked(tb.done) || marked(tb.wip) || marked(tb.parts);
    }

    /**
     * Builds one master row per filled task and skips empty tasks, so the list may be shorter than
     * TASK_COUNT or empty. Each row holds 11 values: name, day, date, punch in and out as HHmm,
     * unit, mileage, WO, total, notes and the done flag ("x" or ""). Lunch times are not sent. WIP
     * and Parts marks are appended to the notes as tags; for example, notes "Brakes" with WIP
     * marked become "Brakes [WIP box marked]".
     */
    private List<JSONArray> collectMasterRows() throws Exception {
        normalizeFields();
        final String name       = fullName();
        final String dow        = dayOfWeek();
        final String date       = inputDate.getText().toString().trim();
        final String punchIn    = inputPunchIn.getText().toString().trim();
        final String punchOut   = inputPunchOut.getText().toString().trim();

        List<JSONArray> rows = new ArrayList<>();
        for (int t = 0; t < TASK_COUNT; t++) {
            TaskBlock tb = tasks[t];
            if (!taskHasData(tb)) continue;

            String notes = joinNotes(tb);
            boolean wip   = marked(tb.wip);
            boolean parts = marked(tb.parts);
            if (wip)   notes += (notes.isEmpty() ? "" : " ") + "[WIP box marked]";
            if (parts) notes += (notes.isEmpty() ? "" : " ") + "[Parts box marked]";

            String done = marked(tb.done) ? "x" : "";

            JSONArray row = new JSONArray();
            row.put(name);
            row.put(dow);
            row.put(date);
            row.put(formatMilitaryTime(punchIn));
            row.put(formatMilitaryTime(punchOut));
            row.put(tb.unit.getText().toString().trim());
            row.put(tb.mileage.getText().toString().trim());
            row.put(tb.wo.getText().toString().trim());
            row.put(tb.total.getText().toString().trim());
            row.put(notes);
            row.put(done);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Shape read back by applyDraft: fullName both at the top level and in fields, header fields
     * trimmed as typed, and a tasks array of TASK_COUNT rows. Each row is [unit, mileage, wo,
     * total, notes, done, wip, parts]. Empty tasks are kept so each row's position still matches
     * its task index.
     */
    private JSONObject collectDraft() throws Exception {
        normalizeFields();
        JSONObject fields = new JSONObject();
        fields.put("fullName",  fullName());
        fields.put("dow",       dayOfWeek());
        fields.put("date",      inputDate.getText().toString().trim());
        fields.put("punchIn",   inputPunchIn.getText().toString().trim());
        fields.put("lunchOut",  inputLunchOut.getText().toString().trim());
        fields.put("lunchIn",   inputLunchIn.getText().toString().trim());
        fields.put("punchOut",  inputPunchOut.getText().toString().trim());

        JSONArray tasksArr = new JSONArray();
        for (int t = 0; t < TASK_COUNT; t++) {
            TaskBlock tb = tasks[t];
            JSONArray row = new JSONArray();
            row.put(tb.unit.getText().toString());
            row.put(tb.mileage.getText().toString());
            row.put(tb.wo.getText().toString());
            row.put(tb.total.getText().toString());
            row.put(joinNotes(tb));
            row.put(tb.done.getText().toString());
            row.put(tb.wip.getText().toString());
            row.put(tb.parts.getText().toString());
            tasksArr.put(row);
        }

        JSONObject draft = new JSONObject();
        draft.put("fullName", fullName());
        draft.put("fields",   fields);
        draft.put("tasks",    tasksArr);
        draft.put("source",   "android");
        return draft;
    }

    // ================================================================
    //  TEMPLATE
    // ================================================================
    private String loadPaperTemplate() {
        try {
            InputStream in = getAssets().open("paper-sheet.html");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
            in.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return "<!DOCTYPE html><html><body><p>paper-sheet.html missing: "
                    + esc(e.getMessage()) + "</p></body></html>";
        }
    }

    /**
     * Fills the paper template from the form. It removes every script element, replaces the
     * contents of the tbody with id "rows" with twelve generated rows, then writes header values
     * into the named inputs and points the logo at the server.
     */
    private String buildSheetHtml() {
        normalizeFields();
        String tpl = loadPaperTemplate();
        /* Strip inline scripts from the template. */
        tpl = tpl.replaceAll("(?s)<script\\b[^>]*>.*?</script>", "");

        StringBuilder rows = new StringBuilder();
        // Twelve rows are always written. The first TASK_COUNT come from the tasks and the
        // remaining two stay blank.
        for (int t = 0; t < 12; t++) {
            String unit = "", mile = "", wo = "", total = "";
            String notes = "";
            String done = "", wip = "", parts = "";
            if (t < TASK_COUNT) {
                TaskBlock tb = tasks[t];
                unit  = tb.unit.getText().toString();
                mile  = tb.mileage.getText().toString();
                wo    = tb.wo.getText().toString();
                total = tb.total.getText().toString();
                notes = joinNotes(tb);
                done  = tb.done.getText().toString();
                wip   = tb.wip.getText().toString();
                parts = tb.parts.getText().toString();
            }
            rows.append("<tr>")
                .append("<td><input type=\"text\" value=\"").append(esc(unit)).append("\"/></td>")
                .append("<td><input type=\"text\" value=\"").append(esc(mile)).append("\"/></td>")
                .append("<td><input type=\"text\" value=\"").append(esc(wo)).append("\"/></td>")
                .append("<td><input type=\"text\" value=\"").append(esc(total)).append("\"/></td>")
                .append("<td class=\"notes\"><textarea rows=\"1\">").append(esc(notes)).append("</textarea></td>")
                .append("<td><input type=\"text\" maxlength=\"1\" value=\"").append(esc(done)).append("\"/></td>")
                .append("<td><input type=\"text\" maxlength=\"1\" value=\"").append(esc(wip)).append("\"/></td>")
                .append("<td><input type=\"text\" maxlength=\"1\" value=\"").append(esc(parts)).append("\"/></td>")
                .append("</tr>");
        }

        // Matches non-greedily up to the first closing tbody after the rows tbody.
        // quoteReplacement keeps a $ or backslash in user text from being read as a group
        // reference. If the tbody is not found, the template's own rows are left in place.
        Pattern p = Pattern.compile("(?s)(<tbody id=\"rows\">).*?(</tbody>)");
        Matcher m = p.matcher(tpl);
        if (m.find()) {
            tpl = m.replaceFirst(Matcher.quoteReplacement(
                    m.group(1) + rows + m.group(2)));
        }

        tpl = setInputValue(tpl, "dow",     dayOfWeek());
        tpl = setInputValue(tpl, "date",    inputDate.getText().toString());
        tpl = setInputValue(tpl, "punchIn", inputPunchIn.getText().toString());
        tpl = setInputValue(tpl, "lunchOut", inputLunchOut.getText().toString());
        tpl = setInputValue(tpl, "lunchIn",  inputLunchIn.getText().toString());
        tpl = setInputValue(tpl, "punchOut", inputPunchOut.getText().toString());
        tpl = setInputValue(tpl, "fullName", fullName());
        // Both quoting styles of the relative logo path are rewritten to an absolute address on
        // SERVER, so the image is fetched from the server wherever the HTML is rendered.
        tpl = tpl.replace("src=\"cci-logo.png\"", "src=\"" + SERVER + "/cci-logo.png\"");
        tpl = tpl.replace("src='cci-logo.png'",   "src=\"" + SERVER + "/cci-logo.png\"");
        return tpl;
    }

    /**
     * For each input tag whose name attribute exactly equals name (matched case-insensitively), it
     * removes existing double-quoted value attributes and adds the escaped value before the
     * closing > or />. For example, <input name="date" value=""> with "03/07/24" becomes <input
     * name="date" value="03/07/24">. Pattern.quote keeps regex symbols in name literal.
     */
    private static String setInputValue(String html, String name, String value) {
        String v = esc(value == null ? "" : value);
        Pattern p = Pattern.compile(
                "(<input\\b[^>]*\\bname=\"" + Pattern.quote(name) + "\"[^>]*)(/?>)",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String open = m.group(1).replaceAll("(?i) value=\"[^\"]*\"", "");
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    open + " value=\"" + v + "\"" + m.group(2)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped a second
     * time. Single quotes are left as they are, and every builder here puts values in
     * double-quoted attributes or element text.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void clearLocalSheetData() {
        // Removes every key in the sheet prefs file. apply() writes to disk asynchronously.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Empties every field, selects the first day and re-arms Submit and Print with their original
     * labels and cleared done flags. Stored prefs are not changed here.
     */
    private void clearSheetForNew() {
        inputName.setText("");
        inputDate.setText("");
        if (spinnerDow.getCount() > 0) spinnerDow.setSelection(0);
        inputPunchIn.setText("");
        inputLunchOut.setText("");
        inputLunchIn.setText("");
        inputPunchOut.setText("");
        for (int t = 0; t < TASK_COUNT; t++) {
            TaskBlock tb = tasks[t];
            tb.unit.setText("");
            tb.mileage.setText("");
            tb.wo.setText("");
            tb.total.setText("");
            tb.done.setText("");
            tb.wip.setText("");
            tb.parts.setText("");
            for (int i = 0; i < NOTE_LINES; i++) tb.notes[i].setText("");
        }
        submitDone = false;
        printDone = false;
        btnSubmit.setEnabled(true);
        btnSubmit.setText(R.string.btn_submit);
        btnPrint.setEnabled(true);
        btnPrint.setText(R.string.btn_print);
    }

    /**
     * Fills the form from a draft in collectDraft's shape. A top-level fullName takes priority
     * over fields.fullName. The day is matched case-insensitively to a spinner item and left
     * unchanged when nothing matches. Times are normalised to HHmm and the date to MM/dd/yy. Task
     * rows beyond TASK_COUNT are ignored, and entries that are not arrays are skipped. It ends by
     * persisting, so the applied draft also becomes the stored sheet.
     */
    private void applyDraft(JSONObject draft) throws Exception {
        JSONObject fields = draft.optJSONObject("fields");
        String full = draft.optString("fullName", "");
        if (fields != null) {
            if (full.isEmpty()) full = fields.optString("fullName", "");
            // When fields exist, the name is set even if both name sources are blank, which clears
            // it.
            inputName.setText(full);
            String dow = fields.optString("dow", "");
            if (!dow.isEmpty()) {
                for (int i = 0; i < spinnerDow.getCount(); i++) {
                    if (dow.equalsIgnoreCase(String.valueOf(spinnerDow.getItemAtPosition(i)))) {
                        spinnerDow.setSelection(i);
                        break;
                    }
                }
            }
            String date = fields.optString("date", "");
            if (!date.isEmpty()) inputDate.setText(formatShortDate(date));
            inputPunchIn.setText(formatMilitaryTime(fields.optString("punchIn", "")));
            inputLunchOut.setText(formatMilitaryTime(fields.optString("lunchOut", "")));
            inputLunchIn.setText(formatMilitaryTime(fields.optString("lunchIn", "")));
            inputPunchOut.setText(formatMilitaryTime(fields.optString("punchOut", "")));
        } else if (!full.isEmpty()) {
            inputName.setText(full);
        }
        JSONArray tasksArr = draft.optJSONArray("tasks");
        if (tasksArr != null) {
            int n = Math.min(TASK_COUNT, tasksArr.length());
            for (int ti = 0; ti < n; ti++) {
                JSONArray row = tasksArr.optJSONArray(ti);
                if (row == null) continue;
                TaskBlock tb = tasks[ti];
                tb.unit.setText(row.optString(0, ""));
                tb.mileage.setText(row.optString(1, ""));
                tb.wo.setText(row.optString(2, ""));
                tb.total.setText(row.optString(3, ""));
                String notes = row.optString(4, "");
                // All note lines are cleared before the split, so lines from earlier content do
                // not remain below the new text.
                for (int i = 0; i < NOTE_LINES; i++) tb.notes[i].setText("");
                if (!notes.isEmpty()) {
                    // Split the joined notes back into lines of at most 48 chars, breaking at spaces.
                    int idx = 0;
                    for (String remaining = notes.trim();
                            !remaining.isEmpty() && idx < NOTE_LINES;
                            idx++) {
                        if (remaining.length() <= 48) {
                            tb.notes[idx].setText(remaining);
                            break;
                        }
                        // Breaks at the last space at or before index 48. If that space is missing
                        // or before index 20, the line is hard-cut at 48 so no line comes out very
                        // short. For example, a 60-character note with its last such space at 45
                        // splits into 45 and 14 characters. Text left over after NOTE_LINES lines
                        // is dropped.
                        int cut = remaining.lastIndexOf(' ', 48);
                        if (cut < 20) cut = 48;
                        tb.notes[idx].setText(remaining.substring(0, cut).trim());
                        remaining = remaining.substring(cut).trim();
                    }
                }
                tb.done.setText(row.optString(5, ""));
                tb.wip.setText(row.optString(6, ""));
                tb.parts.setText(row.optString(7, ""));
            }
        }
        persistLocal();
    }

    // ================================================================
    //  STORAGE
    // ================================================================
    private void persistLocal() {
        // Stores the header text exactly as typed plus the spinner position, then per-task keys
        // t<task>_<field> and t<task>_note<line>. Times are stored raw and normalised only when
        // loaded.
        SharedPreferences.Editor ed = getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("name", inputName.getText().toString())
                .putString("date", inputDate.getText().toString())
                .putString("punchIn", inputPunchIn.getText().toString())
                .putString("lunchOut", inputLunchOut.getText().toString())
                .putString("lunchIn", inputLunchIn.getText().toString())
                .putString("punchOut", inputPunchOut.getText().toString())
                .putInt("dow", spinnerDow.getSelectedItemPosition());
        for (int t = 0; t < TASK_COUNT; t++) {
            TaskBlock tb = tasks[t];
            String p = "t" + t + "_";
            ed.putString(p + "unit", tb.unit.getText().toString());
            ed.putString(p + "mile", tb.mileage.getText().toString());
            ed.putString(p + "wo", tb.wo.getText().toString());
            ed.putString(p + "total", tb.total.getText().toString());
            ed.putString(p + "done", tb.done.getText().toString());
            ed.putString(p + "wip", tb.wip.getText().toString());
            ed.putString(p + "parts", tb.parts.getText().toString());
            for (int i = 0; i < NOTE_LINES; i++) {
                ed.putString(p + "note" + i, tb.notes[i].getText().toString());
            }
        }
        ed.apply();
    }

    /**
     * Reverses persistLocal, normalising date and times as they are loaded. The day is applied
     * only when the stored index is within the spinner's range, and the default -1 leaves the
     * spinner alone.
     */
    private void loadPrefs() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        inputName.setText(p.getString("name", ""));
        String date = p.getString("date", "");
        if (!date.isEmpty()) inputDate.setText(formatShortDate(date));
        inputPunchIn.setText(formatMilitaryTime(p.getString("punchIn", "")));
        inputLunchOut.setText(formatMilitaryTime(p.getString("lunchOut", "")));
        inputLunchIn.setText(formatMilitaryTime(p.getString("lunchIn", "")));
        inputPunchOut.setText(formatMilitaryTime(p.getString("punchOut", "")));
        int dow = p.getInt("dow", -1);
        if (dow >= 0 && dow < spinnerDow.getCount()) spinnerDow.setSelection(dow);
        for (int t = 0; t < TASK_COUNT; t++) {
            TaskBlock tb = tasks[t];
            String pref = "t" + t + "_";
            tb.unit.setText(p.getString(pref + "unit", ""));
            tb.mileage.setText(p.getString(pref + "mile", ""));
            tb.wo.setText(p.getString(pref + "wo", ""));
            tb.total.setText(p.getString(pref + "total", ""));
            tb.done.setText(p.getString(pref + "done", ""));
            tb.wip.setText(p.getString(pref + "wip", ""));
            tb.parts.setText(p.getString(pref + "parts", ""));
            for (int i = 0; i < NOTE_LINES; i++) {
                String n = p.getString(pref + "note" + i, null);
                // When t0_note0 is absent, the first note line of task 0 is taken from key
                // t0_r0_c4 instead, defaulting to empty.
                if (n == null && t == 0 && i == 0) {
                    n = p.getString("t0_r0_c4", "");
                }
                if (n == null) n = "";
                tb.notes[i].setText(n);
            }
            // An empty unit is filled from t<task>_r0_c0 and, for task 0 only, from task_0_0 when
            // that key is also absent.
            if (tb.unit.getText().length() == 0) {
                String old = p.getString("t" + t + "_r0_c0", null);
                if (old == null && t == 0) old = p.getString("task_0_0", "");
                if (old != null && !old.isEmpty()) tb.unit.setText(old);
            }
        }
    }

    // ================================================================
    //  ACTIONS
    // ================================================================
    private void onSave() {
        // Save requires a name. The phone copy is written before the network call, so it survives
        // a server failure. The Save button stays disabled until the callback arrives on the main
        // thread.
        normalizeFields();
        if (fullName().isEmpty()) {
            setStatus("Enter Full Name before saving.");
            return;
        }
        if (!fullName().isEmpty()) MechanicProfile.setName(this, fullName());
        persistLocal();
        btnSave.setEnabled(false);
        setStatus("Saving...");
        try {
            JSONObject draft = collectDraft();
            postJsonAsync("/api/draft-save", draft, (ok, body, err) -> {
                btnSave.setEnabled(true);
                if (ok) {
                    setStatus("Saved locally and to shop server.");
                    Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
                } else {
                    setStatus("Saved on phone. Server draft failed: " + err);
                }
            });
        } catch (Exception e) {
            btnSave.setEnabled(true);
            // Reached when building the draft throws. The local copy from persistLocal was already
            // written, hence the "Saved on phone" wording.
            setStatus("Saved on phone. " + e.getMessage());
        }
    }

    /**
     * Submit requires a name and at least one filled task. After a success, submitDone blocks
     * further submits until clearSheetForNew runs, and on failure the button is re-enabled for a
     * retry.
     */
    private void onSubmit() {
        if (submitDone) {
            setStatus("Already submitted. Press Exit.");
            return;
        }
        normalizeFields();
        if (fullName().isEmpty()) {
            setStatus("Enter Full Name before submit.");
            return;
        }
        try {
            List<JSONArray> rows = collectMasterRows();
            if (rows.isEmpty()) {
                setStatus("Nothing to submit — fill at least one task.");
                return;
            }
            persistLocal();
            btnSubmit.setEnabled(false);
            setStatus("Submitting...");

            JSONObject payload = new JSONObject();
            JSONArray arr = new JSONArray();
            for (JSONArray r : rows) arr.put(r);
            payload.put("rows", arr);
            payload.put("html", buildSheetHtml());
            payload.put("action", "submit");

            postJsonAsync("/submit", payload, (ok, body, err) -> {
                if (ok) {
                    submitDone = true;
                    btnSubmit.setEnabled(false);
                    btnSubmit.setText("Submitted");
                    // The row count shown is the server's "rows" value when the body is JSON that
                    // contains it, otherwise the number of rows sent.
                    int n = rows.size();
                    try {
                        n = new JSONObject(body).optInt("rows", n);
                    } catch (Exception ignored) {}
                    setStatus("Submitted " + n + " row(s) to Master Sheet.");
                    Toast.makeText(this, "Submitted", Toast.LENGTH_SHORT).show();
                } else {
                    btnSubmit.setEnabled(true);
                    setStatus("Submit failed: " + err);
                }
            });
        } catch (Exception e) {
            btnSubmit.setEnabled(true);
            setStatus("Submit error: " + e.getMessage());
        }
    }

    /**
     * Unlike Submit, Print checks neither the name nor the row count, so it can post an empty rows
     * array. The same HTML is sent under both html and printHtml.
     */
    private void onPrint() {
        if (printDone) {
            setStatus("Already printed. Press Exit.");
            return;
        }
        normalizeFields();
        try {
            List<JSONArray> rows = collectMasterRows();
            persistLocal();
            btnPrint.setEnabled(false);
            setStatus("Sending print...");

            JSONObject payload = new JSONObject();
            JSONArray arr = new JSONArray();
            for (JSONArray r : rows) arr.put(r);
            String html = buildSheetHtml();
            payload.put("rows", arr);
            payload.put("html", html);
            payload.put("printHtml", html);
            payload.put("action", "print");

            postJsonAsync("/print", payload, (ok, body, err) -> {
                if (ok) {
                    printDone = true;
                    btnPrint.setEnabled(false);
                    btnPrint.setText("Printed");
                    setStatus("Sent to shop printer.");
                } else {
                    btnPrint.setEnabled(true);
                    setStatus("Print failed: " + err);
                    // Fallback: share the HTML so it can be printed from another app
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/html");
                        share.putExtra(Intent.EXTRA_SUBJECT, "CCI Shop Sheet");
                        share.putExtra(Intent.EXTRA_TEXT, html);
                        startActivity(Intent.createChooser(share, "Share / Print"));
                    } catch (Exception e2) {
                        Toast.makeText(this, "Print not available", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            btnPrint.setEnabled(true);
            setStatus("Print error: " + e.getMessage());
        }
    }

    // ================================================================
    //  HTTP
    // ================================================================
    private interface NetCallback {
        /**
         * Always called on the main thread. ok reports success, body is the raw response with line
         * breaks removed, and err is a message or null.
         */
        void done(boolean ok, String body, String err);
    }

    /**
     * Posts the payload as UTF-8 JSON to SERVER plus path on netExec, with an 8 s connect and 20 s
     * read timeout. Success needs a 2xx code and a response that is not JSON with ok:false; an
     * empty 2xx body counts as ok. A non-2xx code gives "HTTP <code>", and a 2xx body that is not
     * JSON fails through the catch. The callback is posted once per call.
     */
    private void postJsonAsync(String path, JSONObject payload, NetCallback cb) {
        netExec.execute(() -> {
            HttpURLConnection conn = null;
            String err = null;
            String body = "";
            boolean ok = false;
            try {
                URL u = new URL(SERVER + path);
                conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(20000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }
                int code = conn.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        code >= 400 ? conn.getErrorStream() : conn.getInputStream(),
                        StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                body = sb.toString();
                if (code >= 200 && code < 300) {
                    JSONObject resp = new JSONObject(body.isEmpty() ? "{\"ok\":true}" : body);
                    ok = resp.optBoolean("ok", true);
                    if (!ok) err = resp.optString("error", "ok=false");
                } else {
                    err = "HTTP " + code;
                }
            } catch (Exception e) {
                // Some exceptions have no message, so the exception's own string is used instead,
                // to keep err non-null on failure.
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                if (conn != null) conn.disconnect();
            }
            final boolean finalOk = ok;
            final String finalBody = body;
            final String finalErr = err;
            mainHandler.post(() -> cb.done(finalOk, finalBody, finalErr));
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including before rotation or backgrounding. The savedInstanceState
        // branch of onCreate reloads exactly this. After Exit it is skipped so the wiped prefs
        // stay empty.
        if (!exited) persistLocal();
    }

    // ================================================================
    //  VIEW SHEET ACTIVITY → action result
    // ================================================================
    private static final int REQ_VIEW_SHEET = 4401;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes from the viewer map to the same actions as the buttons here. Any other code
        // is ignored. The exit path matches btnExit: save the name, clear prefs, set exited, then
        // finish.
        if (requestCode != REQ_VIEW_SHEET) return;
        if (resultCode == ViewSheetActivity.RESULT_SAVE) {
            onSave();
        } else if (resultCode == ViewSheetActivity.RESULT_SUBMIT) {
            onSubmit();
        } else if (resultCode == ViewSheetActivity.RESULT_PRINT) {
            onPrint();
        } else if (resultCode == ViewSheetActivity.RESULT_EXIT) {
            if (inputName.getText() != null && inputName.getText().toString().trim().length() > 0) {
                MechanicProfile.setName(this, inputName.getText().toString().trim());
            }
            clearLocalSheetData();
            exited = true;
            finishAffinity();
        }
    }

}
