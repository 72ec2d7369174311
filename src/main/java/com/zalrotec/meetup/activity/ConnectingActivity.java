/*
 * Shows a web page in a WebView, with a progress bar visible while each page loads. A segmented
 * control's scan button opens the ZXing capture screen for QR codes. When a scan returns
 * successfully with an http or https URL, that URL is loaded in the same WebView; any other result
 * is ignored. The control is reset to the connecting option whenever a result comes back.
 */
package com.zalrotec.meetup.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import at.bookworm.widget.SegmentedControlButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.zalrotec.meetup.R;

public class ConnectingActivity extends BaseActivity {

    private RadioGroup radioGroup;
    private WebView webView;
    private ProgressBar progressBarConnecting;
    /**
     * onActivityResult matches this request code to recognise a result from the scanner.
     */
    private static final int REQUEST_CODE_SCAN = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.check(R.id.segmentedControlButtonConnecting);

        SegmentedControlButton segmentedControlButtonScan = (SegmentedControlButton) findViewById(R.id.segmentedControlButtonScan);

        segmentedControlButtonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks the capture screen for QR codes only, with no delay for showing the result
                // and a 1080 by 1920 scan area.
                Intent intent = new Intent(ConnectingActivity.this, CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
                intent.putExtra("SCAN_FORMATS", BarcodeFormat.QR_CODE.toString());
                intent.putExtra("SCAN_WIDTH", 1080);
                intent.putExtra("SCAN_HEIGHT", 1920);
                startActivityForResult(intent,REQUEST_CODE_SCAN);
            }
        });

        webView = (WebView) findViewById(R.id.webViewConnecting);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBarConnecting.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBarConnecting.setVisibility(View.GONE);
            }
        });

        webView.loadUrl("http://conference.example/");

        progressBarConnecting = (ProgressBar) findViewById(R.id.progressBarConnecting);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Selects the connecting option again after any returned result, including a cancelled
        // scan.
        radioGroup.check(R.id.segmentedControlButtonConnecting);

        switch (requestCode)
        {
            case REQUEST_CODE_SCAN:
                if (RESULT_OK == resultCode) {
                    String result = data.getStringExtra("SCAN_RESULT");

                    if ( !TextUtils.isEmpty(result) && isWebUrl(result) ) {
                        webView.loadUrl(result);
                        return;
                    }
                }
                break;
        }
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
