/*
 * Shows a sheet's HTML, passed in the launching intent, as a zoomable read-only page, and reports
 * which action button was tapped back to the caller as a result code. onCreate wires the buttons,
 * adds a viewport tag and stylesheet to the HTML, and then loads the page against the server root.
 */
package com.pelmenix.shopsheets;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewSheetActivity extends AppCompatActivity {
    public static final String EXTRA_HTML = "html";

    /**
     * Callers compare the returned resultCode with these four values; 101 to 104 stay clear of
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_SAVE = 101;
    public static final int RESULT_SUBMIT = 102;
    public static final int RESULT_PRINT = 103;
    public static final int RESULT_EXIT = 104;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_sheet);

        WebView web = findViewById(R.id.viewSheetWeb);
        Button close = findViewById(R.id.btnCloseView);
        // Close sets no result, so the caller receives the default RESULT_CANCELED rather than one
        // of the codes above.
        close.setOnClickListener(v -> finish());

        // Each action button records its own code before finishing, so the caller can tell which
        // button ended the view.
        findViewById(R.id.btnViewSave).setOnClickListener(v -> {
            setResult(RESULT_SAVE);
            finish();
        });

        findViewById(R.id.btnViewSubmit).setOnClickListener(v -> {
            setResult(RESULT_SUBMIT);
            finish();
        });

        findViewById(R.id.btnViewPrint).setOnClickListener(v -> {
            setResult(RESULT_PRINT);
            finish();
        });

        findViewById(R.id.btnViewExit).setOnClickListener(v -> {
            setResult(RESULT_EXIT);
            finish();
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // A scale of 0 keeps the WebView's default, which leaves the starting zoom to the injected
        // viewport tag and overview mode.
        web.setInitialScale(0);
        s.setAllowFileAccess(true);

        // A missing intent, missing extra or empty string falls back to a placeholder page, so the
        // injection below always works on real HTML.
        String html = getIntent() != null ? getIntent().getStringExtra(EXTRA_HTML) : null;
        if (html == null || html.isEmpty()) {
            html = "<html><body><p>No sheet data.</p></body></html>";
        }

        // Read-only, fit-to-screen presentation: wide viewport, hidden controls, non-editable inputs
        String fitCss = "<meta name=\"viewport\" content=\"width=1100, initial-scale=0.32, minimum-scale=0.15, maximum-scale=5, user-scalable=yes\" />"
                + "<style id=\"cci-view-fit\">"
                + "html,body{margin:0!important;padding:8px!important;background:#555!important;}"
                + ".nav,.status,#actions{display:none!important;}"
                + ".sheet{width:11in!important;min-width:11in!important;max-width:none!important;min-height:8.5in!important;"
                + "margin:0 auto!important;}"
                + "input,textarea,select{pointer-events:none!important;caret-color:transparent!important;resize:none!important;"
                + "overflow:hidden!important;-webkit-appearance:none!important;appearance:none!important;"
                + "box-shadow:none!important;outline:none!important;border:none!important;background:transparent!important;}"
                + "table.tasks td.notes textarea{min-height:22px!important;max-height:36px!important;height:26px!important;white-space:pre-wrap!important;}"
                + "</style>";

        // The CSS goes in before the first head end, whatever its case; a page with no head end
        // gets it prepended.
        Matcher headEnd = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (headEnd.find()) {
            // For "<HTML><HEAD></HEAD><BODY>", the CSS lands just before "</HEAD>". It then
            // follows any styles already in the head, so it wins over their !important rules of
            // equal specificity.
            html = html.substring(0, headEnd.start()) + fitCss + html.substring(headEnd.start());
        } else {
            html = fitCss + html;
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Nudge the zoom to make the WebView re-apply the overview scaling
                view.zoomBy(1.01f);
                // Back by the same factor, so the zoom ends where it started.
                view.zoomBy(1f / 1.01f);
            }
        });

        // The base URL makes relative links and resources in the sheet resolve against the server
        // root; no history URL is passed.
        web.loadDataWithBaseURL(MainActivity.SERVER + "/", html, "text/html", "UTF-8", null);
    }
}
