package com.zalrotec.meetup.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotec.meetup.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the screen tests do as a user: wait for loads, read rows, pages and fields, type, tap. */
final class Screens {

	private Screens() {
	}

	/** Runs the main looper until the condition holds; background loads post their results there. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** The list as the user reads it: "Day|date" for a day header, "HH:mm title" for a row, "> " before a track. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			TextView day = (TextView) v.findViewById(R.id.tvDay);
			if (day != null) {
				rows.add(day.getText() + "|" + text(v, R.id.tvDate));
			} else if (v.findViewById(R.id.rowInformationTitleLine) != null) {
				rows.add(text(v, R.id.rowInformationTitleLine));
			} else {
				boolean track = v.findViewById(R.id.rowProgramTrackIndicator).getVisibility() == View.VISIBLE;
				rows.add((track ? "> " : "") + text(v, R.id.rowProgramStartTime) + " " + text(v, R.id.rowProgramTitleLine));
			}
		}
		return rows;
	}

	/** Taps the row that shows this text; returns the row view the tap went to. */
	static View tapRow(ListView list, String row) {
		int position = rows(list).indexOf(row);
		if (position < 0) {
			fail("no row " + row + " in " + rows(list));
		}
		View v = list.getAdapter().getView(position, null, list);
		list.performItemClick(v, position, list.getAdapter().getItemId(position));
		return v;
	}

	/** The page the pager shows now. */
	static View page(ViewPager pager) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() == pager.getScrollX()) {
				return child;
			}
		}
		throw new AssertionError("no page in view");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the link, linked item or media row with this title inside the container. */
	static void tapIn(View root, int containerId, String title) {
		ViewGroup container = (ViewGroup) root.findViewById(containerId);
		for (int i = 0; i < container.getChildCount(); i++) {
			View row = container.getChildAt(i);
			View link = row.findViewById(R.id.linkRowTextView);
			TextView label = (TextView) (link != null ? link : row.findViewById(R.id.mediaRowTextView));
			if (title.equals(label.getText().toString())) {
				// A link row takes the tap on its text, a media row on the whole row.
				(link != null ? link : row).performClick();
				return;
			}
		}
		fail("no row " + title);
	}

	static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) {
			fail("nothing started");
		}
		return intent;
	}
}
