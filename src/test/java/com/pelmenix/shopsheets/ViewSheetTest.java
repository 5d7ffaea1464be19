package com.pelmenix.shopsheets;

import static com.pelmenix.shopsheets.TestApp.cell;
import static com.pelmenix.shopsheets.TestApp.status;
import static com.pelmenix.shopsheets.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewSheetTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.startServer();
    }

    private static String page(ViewSheetActivity v) {
        return shadowOf((WebView) v.findViewById(R.id.viewSheetWeb)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void viewSheetShowsTheFilledPaperSheet() {
        MainActivity a = TestApp.start(TestApp.launcherIntent()).get();
        type(a, R.id.inputName, "Dana Reyes");
        type(a, R.id.inputPunchIn, "0700");
        cell(a, 0, 0).setText("U77");
        cell(a, 0, 4).setText("Fixed <brakes>");

        String html = page(TestApp.viewSheet(a));
        assertTrue(html.contains("name=\"fullName\" value=\"Dana Reyes\""));
        assertTrue(html.contains("name=\"punchIn\" value=\"0700\""));
        assertTrue(html.contains("<td><input type=\"text\" value=\"U77\"/></td>"));
        assertTrue(html.contains("<textarea rows=\"1\">Fixed &lt;brakes&gt;</textarea>"));
        assertEquals(12, html.split("<td class=\"notes\">", -1).length - 1);
        assertTrue(html.contains("src=\"" + MainActivity.SERVER + "/cci-logo.png\""));
    }

    @Test
    public void submitInTheViewSubmitsAndCloseDoesNothing() throws Exception {
        MainActivity a = TestApp.start(TestApp.launcherIntent()).get();
        type(a, R.id.inputName, "Dana Reyes");
        cell(a, 0, 0).setText("U77");
        String fresh = status(a);

        TestApp.press(a, TestApp.viewSheet(a), R.id.btnCloseView);
        assertEquals(fresh, status(a));
        assertFalse(a.isFinishing());

        TestApp.press(a, TestApp.viewSheet(a), R.id.btnViewSubmit);
        TestApp.await(() -> !status(a).equals("Submitting..."));
        assertEquals("Submitted 1 row(s) to Master Sheet.", status(a));
    }

    @Test
    public void fitCssGoesInsideAnUpperCaseHead() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewSheetActivity.class)
                .putExtra(ViewSheetActivity.EXTRA_HTML, "<!DOCTYPE html><HTML><HEAD><TITLE>t</TITLE></HEAD><BODY>x</BODY></HTML>");
        String html = page(Robolectric.buildActivity(ViewSheetActivity.class, i).setup().get());

        assertTrue(html, html.startsWith("<!DOCTYPE html><HTML><HEAD><TITLE>t</TITLE><meta name=\"viewport\""));
        assertTrue(html, html.endsWith("</style></HEAD><BODY>x</BODY></HTML>"));
    }
}
