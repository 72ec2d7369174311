/*
 * Drives ConnectingActivity under Robolectric. The first test checks that the activity opens on
 * the connecting segment and loads its web page. It also checks that the WebViewClient callbacks
 * show and hide the progress bar. The second test checks that text scanned through CaptureActivity
 * is loaded only when it is a web address. The scan helper clicks the scan segment, takes the
 * started-for-result intent, runs the scanner with that intent, and feeds its result back with
 * receiveResult, so the activity's own result handling runs.
 */
package com.zalrotec.meetup.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.zxing.client.android.CaptureActivity;
import com.zalrotec.meetup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectingActivityTest {

    @Test
    public void showsTheConnectingPageWithItsProgressBar() {
        // setupActivity runs create, start and resume, so the first page load has already been
        // issued when the asserts read it.
        ConnectingActivity activity = Robolectric.setupActivity(ConnectingActivity.class);
        WebView webView = (WebView) activity.findViewById(R.id.webViewConnecting);
        View progress = activity.findViewById(R.id.progressBarConnecting);

        assertEquals(R.id.segmentedControlButtonConnecting, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        assertEquals("http://conference.example/", shadowOf(webView).getLastLoadedUrl());

        // Robolectric never fires WebViewClient callbacks by itself, so onPageStarted and then
        // onPageFinished are called by hand to see the bar turn visible and then gone.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://conference.example/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://conference.example/");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void loadsScannedWebAddressesAndLeavesThePageForOtherText() {
        ConnectingActivity activity = Robolectric.setupActivity(ConnectingActivity.class);
        WebView webView = (WebView) activity.findViewById(R.id.webViewConnecting);

        scan(activity, "http://meetup.example/hall-a");
        assertEquals("http://meetup.example/hall-a", shadowOf(webView).getLastLoadedUrl());

        // An upper-case scheme is still loaded, so the web-address check does not depend on the
        // case of the scheme.
        scan(activity, "HTTPS://meetup.example/stand/12");
        assertEquals("HTTPS://meetup.example/stand/12", shadowOf(webView).getLastLoadedUrl());

        // Plain text leaves the last loaded address unchanged, and the segment goes back to
        // connecting rather than staying on scan.
        scan(activity, "Table 7, row 2");
        assertEquals("HTTPS://meetup.example/stand/12", shadowOf(webView).getLastLoadedUrl());
        assertEquals(R.id.segmentedControlButtonConnecting, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
    }

    /** Taps the scan segment, types the text into the scanner screen and hands its result back. */
    private static void scan(ConnectingActivity activity, String text) {
        activity.findViewById(R.id.segmentedControlButtonScan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request must ask for QR codes alone, through the SCAN_FORMATS extra.
        assertEquals("QR_CODE", request.intent.getStringExtra("SCAN_FORMATS"));

        // The scanner is built from the very intent the activity started, so every extra it reads
        // comes from that request.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        ((EditText) scanner.findViewById(android.R.id.edit)).setText(text);
        // The scanner takes its text from the edit field and answers on button1, and the next
        // assert requires that to end in RESULT_OK.
        scanner.findViewById(android.R.id.button1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        // receiveResult delivers to the activity's onActivityResult and is given the same request
        // intent, so the request code matches.
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), result);
    }
}
