/*
 * Link handler for TextViews that behaves like LinkMovementMethod, except that when no activity
 * can open a tapped link it logs the error to Crashlytics and sends the user to the store page for
 * a browser. getInstance hands out one lazily created shared instance.
 */
package com.zalrotec.meetup.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

public class MeetAppLinkMovementMethod extends LinkMovementMethod {
	private static MeetAppLinkMovementMethod instance;

	public MeetAppLinkMovementMethod() {
	}

	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new MeetAppLinkMovementMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		boolean b;
		try {
			b = super.onTouchEvent(widget, buffer, event);
		} catch (ActivityNotFoundException ex) {
			Crashlytics.logException(ex);
			Context context = widget.getContext();

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=com.android.chrome"));
			// The store app may be missing too; that second failure is logged and otherwise
			// ignored.
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException noStore) {
				Crashlytics.logException(noStore);
			}
			// Reporting the touch as handled stops the event from reaching the TextView's other
			// handling.
			b = true;
		}

		return b;

	}

}
