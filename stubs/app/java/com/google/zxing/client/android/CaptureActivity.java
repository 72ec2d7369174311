/*
 * Stand-in for zxing's scanner screen, com.google.zxing.client.android.CaptureActivity. The camera
 * scanner is a device that is not here: this plain screen takes the code's text as typed and
 * returns it as a scan does, RESULT_OK with SCAN_RESULT and SCAN_RESULT_FORMAT (the first of the
 * SCAN_FORMATS it was given), or RESULT_CANCELED. Its views are built in code and use android.R only.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;

public class CaptureActivity extends Activity {

	private EditText _text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		_text = new EditText(this);
		_text.setId(android.R.id.edit);
		_text.setSingleLine();
		_text.setHint("Scanned text");
		layout.addView(_text);

		Button ok = new Button(this);
		ok.setId(android.R.id.button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		layout.addView(ok);

		Button cancel = new Button(this);
		cancel.setId(android.R.id.button2);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		layout.addView(cancel);

		setContentView(layout);
	}

	private void returnResult() {
		String formats = getIntent().getStringExtra("SCAN_FORMATS");
		String format = TextUtils.isEmpty(formats) ? BarcodeFormat.QR_CODE.toString() : formats.split(",")[0].trim();

		Intent result = new Intent(getIntent().getAction());
		result.putExtra("SCAN_RESULT", _text.getText().toString());
		result.putExtra("SCAN_RESULT_FORMAT", format);
		setResult(RESULT_OK, result);
		finish();
	}
}
