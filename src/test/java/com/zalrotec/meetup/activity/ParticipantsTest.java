/*
 * Covers the participant screens under Robolectric against the rule's service: the list with its
 * search and refresh, the detail screen with its contact actions, and the create/edit screen for
 * the signed-in user's own entry. Each test signs in through openList(), directly or through
 * openDetails(), because one test needs a user who has no entry yet. Screens are chained by taking
 * the intent one screen started and building the next screen from it. Results from the edit
 * screen, the gallery and the camera are fed back with receiveResult. Saved entries are checked in
 * the event's "Participants" JSON, where mine() finds a user's entry by its Username.
 */
package com.zalrotec.meetup.activity;

import static com.zalrotec.meetup.activity.Screens.await;
import static com.zalrotec.meetup.activity.Screens.nextStarted;
import static com.zalrotec.meetup.activity.Screens.text;
import static com.zalrotec.meetup.activity.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.StandInServiceRule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Participants: the list and its search, details, call or text, the address book and the user's
 * own entry, through the screens against the stand-in service (event 101).
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsTest {

	/**
	 * The rule's service holds event 101, which the tests seed and read back.
	 */
	@Rule
	public StandInServiceRule service = new StandInServiceRule();

	/**
	 * Used only to reach the connectivity service.
	 */
	private final Application ctx = RuntimeEnvironment.getApplication();

	/**
	 * Rows show name and company, sorted by the name as shown. A refresh brings in a participant
	 * appended to the service data and re-sorts the list.
	 */
	@Test
	public void theListShowsPhotosAndCompaniesInNameOrderAndPullingFetchesNewcomers() throws Exception {
		ParticipantActivity list = openList("anna", "anna2026");
		assertEquals(Arrays.asList("Anna Berg / Fjord Apps", "Liam Novak / Northwind", "Sofia Lind / Studio Lind"), rows(list));
		// The row view is built once and kept, so the wait below watches this one ImageView.
		final View first = list.getListAdapter().getView(0, null, list.getListView());
		await(() -> hasImage((ImageView) first.findViewById(R.id.rowParticipantImage)));

		JSONArray participants = service.getService().getInstance(101).getJSONArray("Participants");
		// Appended straight to the service data with no Username or photo, so only a refresh can
		// bring it on screen.
		participants.put(new JSONObject().put("Id", 6190).put("FirstName", "Bea").put("LastName", "Dahl").put("Company", "Dahl AS"));
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.multiSwipeRefreshLayout);
		swipe.setRefreshing(true);
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		// Read the list once the refresh has ended.
		await(() -> !swipe.isRefreshing() && rows(list).size() == 4);
		// The newcomer sorts to index 1, between the first two earlier rows, so the refreshed list
		// was sorted again.
		assertEquals("Bea Dahl / Dahl AS", rows(list).get(1));
	}

	@Test
	public void searchMatchesNameTitleCompanyOrInterestIgnoringCaseAndOpensTheMatch() throws Exception {
		final ParticipantActivity list = openList("anna", "anna2026");
		EditText search = (EditText) list.findViewById(R.id.participant_search_box);

		// "LIND" in capitals still matches, so case is ignored; each later term matches a
		// different one of the three entries.
		search.setText("LIND");
		await(() -> rows(list).equals(Arrays.asList("Sofia Lind / Studio Lind")));
		search.setText("north");
		await(() -> rows(list).equals(Arrays.asList("Liam Novak / Northwind")));
		search.setText("developer");
		await(() -> rows(list).equals(Arrays.asList("Anna Berg / Fjord Apps")));
		search.setText("design");
		await(() -> rows(list).equals(Arrays.asList("Sofia Lind / Studio Lind")));
		search.setText("security");
		await(() -> rows(list).equals(Arrays.asList("Liam Novak / Northwind")));

		// The row tapped in the filtered list opens that participant, not the one first in the full list.
		ListView listView = list.getListView();
		// Row 0 of the filtered list is the single "security" match, id 6102.
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
		assertEquals(6102, nextStarted(list).getIntExtra("ParticipantId", 0));

		// A term that matches nothing empties the list, and clearing the box restores all three
		// entries.
		search.setText("nobody");
		await(() -> rows(list).isEmpty());
		search.setText("");
		await(() -> rows(list).size() == 3);
	}

	@Test
	public void detailsShowOnlyTheRowsWithContentAndLinksOpen() throws Exception {
		ParticipantDetailActivity detail = openDetails("Liam Novak");

		assertEquals("Liam Novak", text(detail, R.id.tvParticipantName));
		assertEquals("Cloud architect", text(detail, R.id.participantTvTitleContent));
		assertEquals("liam@example.com", text(detail, R.id.participantTvEmailContent));
		assertEquals("Northwind", text(detail, R.id.participantTvCompanyContent));
		// Each interest gets a dash prefix, and the interests are joined with CRLF.
		assertEquals("— Cloud\r\n— Security", text(detail, R.id.participantTvInterestsContent));
		assertEquals("Ask me about serverless.", text(detail, R.id.participantTvAboutContent));
		// These rows have content for this participant and show.
		for (int row : new int[] {R.id.participantDetailTitleRow, R.id.participantDetailEmailRow, R.id.participantDetailCompanyRow,
				R.id.participantDetailWebsiteRow, R.id.participantDetailTwitterRow, R.id.participantDetailLinkedInRow,
				R.id.participantDetailInterestsRow2, R.id.participantDetailAboutRow2})
			assertEquals(View.VISIBLE, detail.findViewById(row).getVisibility());
		// These fields are empty for this participant, so their rows are GONE.
		for (int row : new int[] {R.id.participantDetailPhoneRow, R.id.participantDetailFacebookRow, R.id.participantDetailInstagramRow})
			assertEquals(View.GONE, detail.findViewById(row).getVisibility());
		await(() -> hasImage((ImageView) detail.findViewById(R.id.ivParticipantIcon)));

		TextView linkedIn = (TextView) detail.findViewById(R.id.participantTvLinkedInContent);
		((Spanned) linkedIn.getText()).getSpans(0, linkedIn.length(), URLSpan.class)[0].onClick(linkedIn);
		// The profile link is a URLSpan in the text; clicking the span starts ACTION_VIEW for its
		// address.
		Intent opened = nextStarted(detail);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.linkedin.com/in/liamnovak", opened.getDataString());
	}

	@Test
	public void tappingThePhoneNumberOffersCallOrTextAndHandsTheNumberOn() throws Exception {
		ParticipantDetailActivity detail = openDetails("Sofia Lind");

		// Tapping the number opens a dialog titled with the name, offering Call and SMS in that
		// order.
		detail.findViewById(R.id.participantTvPhoneContent).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Contact Sofia Lind by", shadowOf(dialog).getTitle().toString());
		assertEquals(Arrays.asList("Call", "SMS"), strings(shadowOf(dialog).getItems()));
		// Item 0 dials: ACTION_DIAL with a tel URI that holds the number as written, spaces
		// included.
		shadowOf(dialog).clickOnItem(0);
		Intent call = nextStarted(detail);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel", call.getData().getScheme());
		assertEquals("+46 70 123 45 67", call.getData().getSchemeSpecificPart());

		detail.findViewById(R.id.participantTvPhoneContent).performClick();
		// The second tap builds a new dialog, so the wait is for one different from the first.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = nextStarted(detail);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The smsto URI is percent-encoded in the intent, so it is decoded before comparing.
		assertEquals("smsto:+46 70 123 45 67", Uri.decode(sms.getDataString()));
	}

	@Test
	public void addToContactsHandsTheDetailsAndANoteNamingTheEventToTheContactsApp() throws Exception {
		ParticipantDetailActivity detail = openDetails("Liam Novak");

		// The button starts a contacts insert intent filled from the entry.
		detail.findViewById(R.id.participantAddToAddressBookButton).performClick();
		Intent insert = nextStarted(detail);
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		assertEquals("Liam Novak", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("liam@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		// A participant without a phone gets an empty string rather than a missing extra.
		assertEquals("", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Northwind", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("Cloud architect", insert.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
		// The notes hold a line naming the event, then the about text.
		assertEquals("Participant at Nordic Dev Days 2026\nAsk me about serverless.", insert.getStringExtra(ContactsContract.Intents.Insert.NOTES));
		// The DATA rows come in a fixed order: index 0 is the IM handle with its label, index 1
		// the website.
		ArrayList<ContentValues> data = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
		assertEquals("liamcodes", data.get(0).getAsString(ContactsContract.CommonDataKinds.Im.DATA));
		assertEquals("Twitter", data.get(0).getAsString(ContactsContract.CommonDataKinds.Im.LABEL));
		assertEquals("http://www.example.com/liam", data.get(1).getAsString(ContactsContract.CommonDataKinds.Website.DATA));
	}

	@Test
	public void aNewcomerAddsHisEntryWithAGalleryPhotoAfterOneSlipAndTheListShowsIt() throws Exception {
		// This user has no entry yet, so the button offers to add one.
		ParticipantActivity list = openList("ben", "ben2026");
		Button me = (Button) list.findViewById(R.id.participant_addMeAsAParticipant);
		assertEquals(View.VISIBLE, me.getVisibility());
		assertEquals("Add me as a participant", me.getText().toString());

		me.performClick();
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		// Id 0 marks a new entry; the default of -1 would show that the extra was missing.
		assertEquals(0, request.intent.getIntExtra("myParticipantInfoId", -1));
		ParticipantCreateEditActivity edit = Robolectric.buildActivity(ParticipantCreateEditActivity.class, request.intent).setup().get();
		LinearLayout interests = (LinearLayout) edit.findViewById(R.id.participantCreateEditCheckBoxesInterests);
		assertEquals(5, interests.getChildCount());

		type(edit, R.id.participantCreateEditFirstName, "Ben");
		type(edit, R.id.participantCreateEditCompany, "Hansen Data");
		// Saving without a last name shows a toast and keeps the screen open.
		edit.findViewById(R.id.participantCreateEditButtonSave).performClick();
		assertEquals("Last name is required", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		type(edit, R.id.participantCreateEditLastName, "Hansen");
		((CheckBox) interests.getChildAt(1)).setChecked(true);
		// Item 1 of the photo dialog picks from the gallery as ACTION_PICK on the external images.
		edit.findViewById(R.id.participantCreateEditUpdatePhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The content resolver shadow serves the image bytes when the screen opens that address.
		shadowOf(edit.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(Base64.decode(PNG, Base64.DEFAULT)));
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		// Once a photo is chosen, the button reads "Update photo".
		assertEquals("Update photo", ((Button) edit.findViewById(R.id.participantCreateEditUpdatePhoto)).getText().toString());

		edit.findViewById(R.id.participantCreateEditButtonSave).performClick();
		// Saving finishes the screen with RESULT_OK once the service holds the entry; check box 1
		// comes back as the single interest "Cloud".
		await(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject stored = mine(service.getService().getInstance(101).getJSONArray("Participants"), "ben");
		assertEquals("Hansen", stored.getString("LastName"));
		assertEquals("Hansen Data", stored.getString("Company"));
		assertEquals("[\"Cloud\"]", stored.getJSONArray("Interests").toString());
		assertTrue(stored.getString("PhotoUrl").startsWith("photos/participant-"));

		// Returning OK to the list changes the button text at once; it keeps that text after the
		// reload, and the new row then loads its photo.
		shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("Edit my information", me.getText().toString());
		await(() -> !dialogsShowing(list) && rows(list).contains("Ben Hansen / Hansen Data"));
		assertEquals("Edit my information", me.getText().toString());
		final View row = list.getListAdapter().getView(rows(list).indexOf("Ben Hansen / Hansen Data"), null, list.getListView());
		await(() -> hasImage((ImageView) row.findViewById(R.id.rowParticipantImage)));
	}

	@Test
	public void theLoadingDialogsAfterASaveCloseAlsoWhenTheRefreshBringsNothing() throws Exception {
		final ParticipantActivity list = openList("anna", "anna2026");
		list.findViewById(R.id.participant_addMeAsAParticipant).performClick();
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		// A null active network makes the list's refresh find no connection.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
		assertTrue(dialogsShowing(list));
		await(() -> !dialogsShowing(list));
	}

	@Test
	public void theEditScreenShowsTheEntryAndRefusesAMissingNameOrABadEmail() throws Exception {
		// This user already has an entry, so the edit screen opens filled from it: names, phone,
		// photo button text and checked interests in check-box order.
		ParticipantActivity list = openList("anna", "anna2026");
		list.findViewById(R.id.participant_addMeAsAParticipant).performClick();
		ParticipantCreateEditActivity edit = Robolectric.buildActivity(ParticipantCreateEditActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("Anna", text(edit, R.id.participantCreateEditFirstName));
		assertEquals("+47 912 34 567", text(edit, R.id.participantCreateEditPhone));
		assertEquals("Update photo", text(edit, R.id.participantCreateEditUpdatePhoto));
		LinearLayout interests = (LinearLayout) edit.findViewById(R.id.participantCreateEditCheckBoxesInterests);
		List<String> checked = new ArrayList<String>();
		for (int i = 0; i < interests.getChildCount(); i++)
			if (((CheckBox) interests.getChildAt(i)).isChecked())
				checked.add(((CheckBox) interests.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("Android", "Testing"), checked);

		// A first name of a single space counts as missing.
		type(edit, R.id.participantCreateEditFirstName, " ");
		edit.findViewById(R.id.participantCreateEditButtonSave).performClick();
		assertEquals("First name is required", ShadowToast.getTextOfLatestToast());

		type(edit, R.id.participantCreateEditFirstName, "Anna");
		// This address is refused as not valid, and the screen stays open.
		type(edit, R.id.participantCreateEditEmail, "anna.berg@example");
		edit.findViewById(R.id.participantCreateEditButtonSave).performClick();
		assertEquals("The e-mail address is not valid", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// Waits 200 ms so that any update sent in the background would reach the service log
		// before the check that none was sent.
		Thread.sleep(200);
		assertFalse(service.getService().getLog().toString().contains("UpdateMyParticipantInfo"));
	}

	@Test
	public void theCameraNeedsStorageAndItsPhotoIsSentWithTheEntry() throws Exception {
		ParticipantActivity list = openList("anna", "anna2026");
		list.findViewById(R.id.participant_addMeAsAParticipant).performClick();
		ParticipantCreateEditActivity edit = Robolectric.buildActivity(ParticipantCreateEditActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();

		// With external storage removed, the camera choice (item 0) only shows a toast and starts
		// nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		edit.findViewById(R.id.participantCreateEditUpdatePhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("The camera needs a memory card to store the photo", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(edit).getNextStartedActivityForResult());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaScanner under MediaStore's authority before the camera is chosen.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		edit.findViewById(R.id.participantCreateEditUpdatePhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The screen gives the camera a file address in EXTRA_OUTPUT. Writing the image bytes to
		// that path plays the camera's part, and the result then carries no data.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(Base64.decode(PNG, Base64.DEFAULT));
		}
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);

		edit.findViewById(R.id.participantCreateEditButtonSave).performClick();
		await(() -> edit.isFinishing());
		// The saved entry's photo path begins with the participant prefix followed by 6101.
		assertTrue(mine(service.getService().getInstance(101).getJSONArray("Participants"), "anna").getString("PhotoUrl").startsWith("photos/participant-6101-"));
	}

	/**
	 * Test host part, not the app's: the device's media scanner, which Android asks to scan the
	 * camera's output file for an app of this target level; it leaves the file address as it is.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Returns the path passed in arg as a file URI under EXTRA_STREAM; method and extras are
		 * ignored.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The provider stores nothing: queries and types give null, inserts give null, and deletes
		 * and updates report zero rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/** A 1x1 PNG, as a gallery would hand it over. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	/**
	 * Signs in as the given user, opens the list, and waits until both loading dialogs are closed
	 * and at least the three seeded entries show.
	 */
	private ParticipantActivity openList(String user, String password) throws Exception {
		service.signIn(user, password, 101);
		final ParticipantActivity list = Robolectric.buildActivity(ParticipantActivity.class).setup().get();
		await(() -> !dialogsShowing(list) && rows(list).size() >= 3);
		return list;
	}

	/**
	 * Always signs in with the account used by most tests, finds the row by its name text across
	 * all adapter positions, clicks it, and builds the details screen from the intent that was
	 * started.
	 */
	private ParticipantDetailActivity openDetails(String name) throws Exception {
		ParticipantActivity list = openList("anna", "anna2026");
		ListView listView = list.getListView();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			View row = listView.getAdapter().getView(i, null, listView);
			if (name.equals(text(row, R.id.rowParticipantName))) {
				listView.performItemClick(row, i, listView.getAdapter().getItemId(i));
				return Robolectric.buildActivity(ParticipantDetailActivity.class, nextStarted(list)).setup().get();
			}
		}
		throw new AssertionError("no row " + name + " in " + rows(list));
	}

	/** The rows as the user reads them: "name / company". */
	private static List<String> rows(ParticipantActivity list) {
		List<String> rows = new ArrayList<String>();
		ListView listView = list.getListView();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Each position is rendered fresh, so rows off screen count too.
			View v = listView.getAdapter().getView(i, null, listView);
			rows.add(text(v, R.id.rowParticipantName) + " / " + text(v, R.id.rowParticipantCompany));
		}
		return rows;
	}

	/**
	 * Reads the list's two private progress dialogs by reflection; either one showing counts as
	 * loading.
	 */
	private static boolean dialogsShowing(ParticipantActivity list) {
		return ReflectionHelpers.<ProgressDialog>getField(list, "_progressDialog").isShowing()
				|| ReflectionHelpers.<ProgressDialog>getField(list, "progressDialogMyParticipantInfo").isShowing();
	}

	/**
	 * A photo counts as loaded once any drawable is set.
	 */
	private static boolean hasImage(ImageView view) {
		return view.getDrawable() != null;
	}

	/**
	 * Turns the dialog's items into strings so they can be compared with a list.
	 */
	private static List<String> strings(CharSequence[] items) {
		List<String> list = new ArrayList<String>();
		for (CharSequence item : items)
			list.add(item.toString());
		return list;
	}

	/**
	 * optString gives an empty string for an entry with no Username, so such entries never match a
	 * user.
	 */
	private static JSONObject mine(JSONArray participants, String user) throws Exception {
		for (int i = 0; i < participants.length(); i++)
			if (user.equals(participants.getJSONObject(i).optString("Username")))
				return participants.getJSONObject(i);
		throw new AssertionError("no entry of " + user);
	}
}
