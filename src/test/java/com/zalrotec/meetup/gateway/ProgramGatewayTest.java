/*
 * Tests ProgramGateway for event 101 against the service rule in three rounds, all on one gateway
 * instance. A first read stores the full program and its tracks and sets the last-update time. A
 * refresh then applies a changed title and a deletion. A second refresh, with every record marked
 * as unmodified, reports no updates and keeps the stored time. refresh() turns the gateway's
 * callback into a return value.
 */
package com.zalrotec.meetup.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zalrotec.meetup.StandInServiceRule;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.Program;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgramGatewayTest {

	@Rule
	public StandInServiceRule service = new StandInServiceRule();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void storesAFirstFullSyncThenAppliesAChangeAndADeletion() throws Exception {
		service.signIn("anna", "anna2026", 101);
		ProgramGateway pg = ProgramGateway.getInstance(context);

		// First sync: the event's whole program, earliest first, and its current tracks.
		ArrayList<Program> programs = pg.getProgramsFromDb();
		// Eight programs come back, ordered earliest first: registration opens the list and the
		// closing panel ends it.
		assertEquals(8, programs.size());
		assertEquals("Registration and coffee", programs.get(0).getTitle());
		assertEquals("Closing panel", programs.get(7).getTitle());
		assertEquals("Mobile", pg.getProgramById(2103).getTrack());
		assertEquals(3, pg.getAllTrackInformations().size());
		Date synced = Settings.getLastProgramUpdateTimeStamp(context);
		// A time other than epoch zero shows the first sync stored its timestamp.
		assertNotEquals(new Date(0L), synced);

		// The service changes one item and deletes another; a refresh applies both.
		JSONArray data = service.getService().getInstance(101).getJSONArray("Programs");
		// Only 2106 and 2108 lose their Modified field; the edit and the deletion are what this
		// refresh must apply.
		record(data, 2106).put("Title", "Testing on the JVM, part 1").remove("Modified");
		record(data, 2108).put("Deleted", true).remove("Modified");
		// FALSE means the callback reported that updates were applied.
		assertEquals(Boolean.FALSE, refresh(pg));
		assertEquals("Testing on the JVM, part 1", pg.getProgramById(2106).getTitle());
		assertFalse(pg.programExistsInDb(2108));
		try {
			pg.getProgramById(2108);
			fail("deleted program still found");
		} catch (MeetupException expected) {
		}
		// One of the eight programs is deleted, leaving 7.
		assertEquals(7, pg.getProgramsFromDb().size());
		synced = Settings.getLastProgramUpdateTimeStamp(context);

		// Nothing changed since: no update, and the time stays.
		for (int i = 0; i < data.length(); i++) {
			// Every record gets Modified 0, so the next refresh finds nothing new.
			data.getJSONObject(i).put("Modified", 0L);
		}
		assertEquals(Boolean.TRUE, refresh(pg));
		// With no updates, the stored last-update time must equal the one after the previous
		// refresh.
		assertEquals(synced, Settings.getLastProgramUpdateTimeStamp(context));
	}

	/**
	 * Linear scan by Id; an unknown id fails the test with an AssertionError rather than returning
	 * null.
	 */
	private static JSONObject record(JSONArray records, int id) throws Exception {
		for (int i = 0; i < records.length(); i++) {
			if (records.getJSONObject(i).getInt("Id") == id) return records.getJSONObject(i);
		}
		throw new AssertionError("no record " + id);
	}

	/** Runs notifiedRefresh and returns the noUpdates flag it called back with, or null if it did not. */
	private static Boolean refresh(ProgramGateway pg) {
		// A one-element array, because the anonymous callback may only capture effectively final
		// locals. It stays null if the callback has not run by the time notifiedRefresh returns.
		final Boolean[] noUpdates = new Boolean[1];
		pg.notifiedRefresh(new INotifiableActivity<Program>() {
			public void NotifyCallback(String result, boolean isSuccess) {
				// Fails if the gateway calls back more than once for a single refresh.
				assertNull("called back twice", noUpdates[0]);
				noUpdates[0] = isSuccess;
			}
		});
		return noUpdates[0];
	}
}
