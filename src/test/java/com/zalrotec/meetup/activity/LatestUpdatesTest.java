/*
 * Drives the latest-updates screens end to end under Robolectric, signed in before each test to
 * the service that the rule holds. Each test opens the list through list(), reaches a detail
 * screen or a dialog through click(), page() or codeDialog(), and acts on its views. It then
 * checks the outcome in three places: on screen, in the service's "Notifications" JSON through
 * answers(), and in the device store through NotificationGateway. Work on background threads is
 * waited for with until(), which runs the main looper between checks, while idle() only advances
 * the looper clock by 100 ms. The helpers that wait on started intents, toasts and dialogs look
 * only at the latest one, so each call must follow the action that produces it.
 */
package com.zalrotec.meetup.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.StandInServiceRule;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.gateway.NotificationGateway;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Latest updates: the list, codes, answering each kind, the responses page and taking an answer
 * back, through the screens against the stand-in service (anna in event 101).
 */
@RunWith(RobolectricTestRunner.class)
public class LatestUpdatesTest {

    /**
     * The rule owns the service for each test; getService().getInstance(101) is the event JSON
     * that the tests both seed and read back.
     */
    @Rule
    public StandInServiceRule service = new StandInServiceRule();

    /**
     * The application context, used for string resources, the connectivity service, and the queue
     * of started activities.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // Every screen here reads event 101's updates, so sign-in has to happen before any
        // activity is built.
        service.signIn("anna", "anna2026", 101);
    }

    /**
     * Checks the icon for each update type and bold titles for unread updates. Opening an update
     * unbolds it and records it as read in the device store. Opening a group starts another list
     * screen that holds only its two members.
     */
    @Test
    public void theListShowsTypesAndUnreadInBoldOpensAnUpdateAsReadAndAGroupAsItsOwnList() throws Exception {
        LatestUpdatesActivity list = list(new Intent());
        assertIcon(R.drawable.list_view_notifications_information, row(list, "Welcome to Nordic Dev Days"));
        assertIcon(R.drawable.list_view_notifications_text_feedback, row(list, "What should we improve?"));
        assertIcon(R.drawable.list_view_notifications_choice, row(list, "Speaker dinner"));
        assertIcon(R.drawable.list_view_notifications_group, row(list, "Day 1 survey"));
        assertTrue(bold(row(list, "What should we improve?")));

        Intent opened = click(list, "What should we improve?");
        assertEquals(LatestUpdatesDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(7102, opened.getIntExtra("LatestUpdateId", 0));
        // The detail pager pages through these ids in this order; later tests rely on index 1
        // being 7103 and index 2 being 7106.
        assertArrayEquals(new int[] {7104, 7103, 7106, 7102, 7101}, opened.getIntArrayExtra("LatestIds"));
        assertFalse(bold(row(list, "What should we improve?")));
        assertTrue(new NotificationGateway(ctx).GetNotificationReadStatus().contains(7102));

        // The group's tap starts a second list screen, so list() builds it from that intent.
        LatestUpdatesActivity group = list(click(list, "Day 1 survey"));
        // getChildCount counts laid-out rows, so two means the group shows exactly its two
        // updates.
        assertEquals(2, group.getListView().getChildCount());
        assertIcon(R.drawable.list_view_notifications_choice, row(group, "Which topics for next year?"));
        assertIcon(R.drawable.list_view_notifications_choice, row(group, "Which track did you enjoy most?"));
    }

    @Test
    public void pullingTheListDownShowsAnUpdateSentSinceItOpened() throws Exception {
        LatestUpdatesActivity list = list(new Intent());
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        minute.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The new update is dated now, to the minute in UTC, and appended straight to the service
        // JSON, so only a refresh can bring it on screen.
        service.getService().getInstance(101).getJSONArray("Notifications").put(new JSONObject()
                .put("Id", 7199).put("Title", "Lunch is served").put("Created", minute.format(new Date()))
                .put("NotificationType", "NoAction").put("NotificationGroup", "General")
                .put("Description", "In the foyer.").put("NotificationOptions", new JSONArray()));

        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.multiSwipeRefreshLayout);
        // A real drag is used so that the layout starts refreshing by itself; isRefreshing
        // confirms the gesture was taken as a pull.
        pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        // The spinner's end-of-animation call, which the host does not draw.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The toast shows that the refresh started a fetch.
        toast(R.string.latestRetrievingLatest);
        // Waiting for the spinner to stop, as well as for six entries, makes sure the refresh has
        // finished before the row is read.
        until(() -> list.getListAdapter().getCount() == 6 && !swipe.isRefreshing());
        assertTrue(bold(row(list, "Lunch is served")));
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneOpensTheUpdate() throws Exception {
        LatestUpdatesActivity list = list(new Intent());
        // The item click is sent directly rather than through click(), because this update asks
        // for a code first, and click() would wait 15 s for an activity that is never started.
        list.getListView().performItemClick(row(list, "Speaker dinner"), position(list, "Speaker dinner"), 0);
        AlertDialog dialog = codeDialog();
        assertEquals(ctx.getString(R.string.latest_updates_notification_input_code, "Speaker dinner"),
                ((TextView) dialog.findViewById(R.id.textViewCodeTitle)).getText().toString());

        // The check is case-sensitive: "dinner" is refused with a toast, the dialog stays open and
        // nothing starts, while "DINNER" closes the dialog and opens 7106.
        enterCode(dialog, "dinner");
        toast(R.string.latest_updates_notification_wrong_code);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(ctx).getNextStartedActivity());

        enterCode(dialog, "DINNER");
        assertFalse(dialog.isShowing());
        assertEquals(7106, nextStarted().getIntExtra("LatestUpdateId", 0));
        // The accepted code is remembered per update in Settings.
        assertTrue(Settings.isLastNotificationCodeEntered(ctx, 7106));
    }

    @Test
    public void theRightCodeUnlocksThePageThatWasSwipedTo() throws Exception {
        Activity detail = detail(click(list(new Intent()), "What should we improve?"));
        // In a pager opened from another update, the locked update's details start INVISIBLE,
        // which keeps their layout space.
        assertEquals(View.INVISIBLE, page(detail, "Speaker dinner").findViewById(R.id.svLatestUpdatesDetails).getVisibility());

        ((ViewPager) detail.findViewById(R.id.latestupdatesdetail_view_pager)).setCurrentItem(2);
        // Swiping to index 2, which LatestIds maps to 7106, raises the code dialog; the right code
        // then shows the details on that same page.
        enterCode(codeDialog(), "DINNER");
        assertEquals(View.VISIBLE, page(detail, "Speaker dinner").findViewById(R.id.svLatestUpdatesDetails).getVisibility());
    }

    @Test
    public void textAnswersAreRefusedEmptyOrOfflineThenSentAndStored() throws Exception {
        Activity detail = detail(click(list(new Intent()), "What should we improve?"));
        View page = page(detail, "What should we improve?");
        // An empty field is refused before any network check.
        page.findViewById(R.id.btnLatestUpdatesSubmit).performClick();
        toast(R.string.latestRequiresText);

        ((EditText) page.findViewById(R.id.textActionEditText)).setText("More coffee");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored; a null active network makes the
        // screen treat the device as offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        page.findViewById(R.id.btnLatestUpdatesSubmit).performClick();
        toast(R.string.latestInternetRequired);
        // Zero answers on the service shows that the offline submit sent nothing.
        assertEquals(0, answers(7102).length());

        shadowOf(cm).setActiveNetworkInfo(network);
        page.findViewById(R.id.btnLatestUpdatesSubmit).performClick();
        // sent() waits for the success dialog, so the answer is on the service by the time the
        // next lines read it.
        sent();
        assertEquals("More coffee", answers(7102).getJSONObject(0).getString("Text"));
        assertEquals("More coffee", new NotificationGateway(ctx).getNotificationById(7102).getNotificationFeedback().getText());
        // With an answer stored, this update hides submit and shows revoke instead.
        assertEquals(View.GONE, page.findViewById(R.id.btnLatestUpdatesSubmit).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnLatestUpdatesRevoke).getVisibility());

        // Questions for the panel take one answer after another and are not kept on the device.
        ((ViewPager) detail.findViewById(R.id.latestupdatesdetail_view_pager)).setCurrentItem(1);
        View questions = page(detail, "Questions for the closing panel");
        // Each pass sends one answer, and the field clears after each, so the second answer goes
        // from the same page with submit still visible.
        for (String question : new String[] {"Why Kotlin?", "What next?"}) {
            ((EditText) questions.findViewById(R.id.textActionEditText)).setText(question);
            questions.findViewById(R.id.btnLatestUpdatesSubmit).performClick();
            sent();
            assertEquals("", ((EditText) questions.findViewById(R.id.textActionEditText)).getText().toString());
        }
        // Two answers reach the service, one per pass, while the device keeps no feedback for
        // 7103.
        assertEquals(2, answers(7103).length());
        assertEquals(View.VISIBLE, questions.findViewById(R.id.btnLatestUpdatesSubmit).getVisibility());
        assertNull(new NotificationGateway(ctx).getNotificationById(7103).getNotificationFeedback());
    }

    @Test
    public void choicesAreRefusedWithoutASelectionThenSentAndStored() throws Exception {
        LatestUpdatesActivity group = list(click(list(new Intent()), "Day 1 survey"));
        // The choice updates sit in the "Day 1 survey" group, so the detail screen is opened from
        // the group's list.
        Activity detail = detail(click(group, "Which track did you enjoy most?"));
        View track = page(detail, "Which track did you enjoy most?");
        // Submitting with nothing selected is refused with a toast.
        track.findViewById(R.id.btnLatestUpdatesSubmit).performClick();
        toast(R.string.latestRequiresSelection);
        ((RadioButton) track.findViewById(8102)).setChecked(true);
        // Option views carry their option ids as view ids, so checking view 8102 sends OptionIds
        // [8102].
        track.findViewById(R.id.btnLatestUpdatesSubmit).performClick();
        sent();
        assertEquals("[8102]", answers(7104).getJSONObject(0).getJSONArray("OptionIds").toString());
        assertArrayEquals(new int[] {8102}, new NotificationGateway(ctx).getNotificationById(7104).getNotificationFeedback().getOptionIds());
        assertEquals(View.VISIBLE, track.findViewById(R.id.btnLatestUpdatesRevoke).getVisibility());

        ((ViewPager) detail.findViewById(R.id.latestupdatesdetail_view_pager)).setCurrentItem(0);
        // Index 0 holds the group's other update, 7105, whose options are check boxes that allow
        // several choices.
        View topics = page(detail, "Which topics for next year?");
        topics.findViewById(R.id.btnLatestUpdatesSubmit).performClick();
        toast(R.string.latestRequiresSelection);
        ((CheckBox) topics.findViewById(8104)).setChecked(true);
        ((CheckBox) topics.findViewById(8106)).setChecked(true);
        // Both checked ids are sent together in order, as [8104,8106].
        topics.findViewById(R.id.btnLatestUpdatesSubmit).performClick();
        sent();
        assertEquals("[8104,8106]", answers(7105).getJSONObject(0).getJSONArray("OptionIds").toString());
        assertArrayEquals(new int[] {8104, 8106}, new NotificationGateway(ctx).getNotificationById(7105).getNotificationFeedback().getOptionIds());
    }

    @Test
    public void aStoredAnswerShowsInTheResponsesPageAndRevokingItTakesItBack() throws Exception {
        LatestUpdatesActivity list = list(new Intent());
        // The answer is stored on the device through the gateway before the detail opens, so the
        // page has to start in its answered state.
        new NotificationGateway(ctx).postTextFeedback(7102, "Longer breaks", true);
        Activity detail = detail(click(list, "What should we improve?"));
        View page = page(detail, "What should we improve?");
        assertEquals(View.GONE, page.findViewById(R.id.btnLatestUpdatesSubmit).getVisibility());
        // The responses page lists the stored text answers as HTML list items.
        assertTrue(responsesPage(page).contains("<li>Longer breaks</li>"));

        // Revoking removes the answer on both the service and the device, clears the field, and
        // swaps revoke back for submit.
        page.findViewById(R.id.btnLatestUpdatesRevoke).performClick();
        toast(R.string.latestFeedbackRevoked);
        assertEquals(0, answers(7102).length());
        assertEquals("", ((EditText) page.findViewById(R.id.textActionEditText)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnLatestUpdatesSubmit).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btnLatestUpdatesRevoke).getVisibility());
        assertNull(new NotificationGateway(ctx).getNotificationById(7102).getNotificationFeedback());
        // Reopening the responses page shows that the revoke took effect.
        assertFalse(responsesPage(page).contains("Longer breaks"));
    }

    /**
     * setup() takes the activity through create, start and resume. The method then waits for
     * adapter rows and idles 100 ms so the ListView lays them out, because row() reads only
     * laid-out children.
     */
    private LatestUpdatesActivity list(Intent intent) throws Exception {
        final LatestUpdatesActivity list = Robolectric.buildActivity(LatestUpdatesActivity.class, intent).setup().get();
        until(() -> list.getListAdapter().getCount() > 0);
        idle();
        return list;
    }

    /**
     * Builds the detail screen from the intent, then idles so its pager can create its pages.
     */
    private Activity detail(Intent intent) {
        Activity detail = Robolectric.buildActivity(LatestUpdatesDetailActivity.class, intent).setup().get();
        idle();
        return detail;
    }

    /** Opens the results from the page and returns the HTML its web view shows. */
    private String responsesPage(View page) throws Exception {
        // The results button must start the results screen, which is then built from that same
        // intent.
        page.findViewById(R.id.buttonNotificationResult).performClick();
        Intent intent = nextStarted();
        assertEquals(LatestUpdatesDetailResultActivity.class.getName(), intent.getComponent().getClassName());
        Activity results = Robolectric.buildActivity(LatestUpdatesDetailResultActivity.class, intent).setup().get();
        assertEquals("What should we improve?", ((TextView) results.findViewById(R.id.textViewNotificationTitle)).getText().toString());
        final WebView web = (WebView) results.findViewById(R.id.webViewNotificationResult);
        // The HTML loads asynchronously, so it is polled through the last loadDataWithBaseURL call
        // recorded by the web view's shadow.
        until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Maps the row's view to its adapter position, which performItemClick needs alongside the
     * view.
     */
    private static int position(LatestUpdatesActivity list, String text) {
        return list.getListView().getPositionForView(row(list, text));
    }

    /**
     * Only laid-out rows are searched, so an update scrolled off screen fails with an
     * AssertionError that names it.
     */
    private static View row(LatestUpdatesActivity list, String text) {
        ListView lv = list.getListView();
        for (int i = 0; i < lv.getChildCount(); i++)
            if (text.equals(title(lv.getChildAt(i)).getText().toString()))
                return lv.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    private static TextView title(View row) {
        return (TextView) row.findViewById(R.id.rowLatestTitleLine);
    }

    /**
     * A null typeface counts as not bold; the bit test also accepts bold italic.
     */
    private static boolean bold(View row) {
        Typeface typeface = title(row).getTypeface();
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    /**
     * Compares the resource id that Robolectric recorded for the icon's drawable.
     */
    private static void assertIcon(int drawable, View row) {
        assertEquals(drawable, shadowOf(((ImageView) row.findViewById(R.id.rowLatestExlMark)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Clicks the row, runs what it posted, then waits for and consumes the intent the click
     * started.
     */
    private Intent click(LatestUpdatesActivity list, String text) throws Exception {
        list.getListView().performItemClick(row(list, text), position(list, text), 0);
        idle();
        return nextStarted();
    }

    /** The pager page that shows the update with this title. */
    private static View page(Activity detail, String title) {
        // ViewPager keeps only the pages near the current one as children, so callers swipe with
        // setCurrentItem first; idling lets the pager attach those pages.
        idle();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.latestupdatesdetail_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.tvLatestUpdatesDetailTitle)).getText().toString()))
                return page;
        }
        throw new AssertionError("no page " + title);
    }

    /**
     * Fails unless the most recent dialog is showing; the cast assumes that dialog is the code
     * dialog.
     */
    private static AlertDialog codeDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * Types the code and presses the positive button, then idles so the result (a toast, the
     * dialog closing, or an update starting) has happened.
     */
    private static void enterCode(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.editTextNotificationCode)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the success dialog after a sent answer, then closes it. */
    private void sent() throws Exception {
        final String title = ctx.getString(R.string.dialog_success_post_title);
        until(() -> ShadowDialog.getLatestDialog().isShowing() && title.equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()));
        // Dismissing matters: the next call waits for a showing dialog, and without the dismiss
        // the old one would satisfy it at once.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    /**
     * An update with no "Answers" key counts as an empty array, so a length of 0 means nothing was
     * sent; an unknown id fails the test.
     */
    private JSONArray answers(int notificationId) throws Exception {
        JSONArray notifications = service.getService().getInstance(101).getJSONArray("Notifications");
        for (int i = 0; i < notifications.length(); i++)
            if (notifications.getJSONObject(i).getInt("Id") == notificationId)
                return notifications.getJSONObject(i).optJSONArray("Answers") == null ? new JSONArray() : notifications.getJSONObject(i).getJSONArray("Answers");
        throw new AssertionError("no update " + notificationId);
    }

    /** Drags down from the top of the view, as a finger pulls to refresh. */
    private static void pullDown(View view) {
        // Touch down 10 px from the top at the horizontal centre, then sixteen moves 40 px apart
        // down to 640 px, one per 40 ms of event time, then release at 640 px at 700 ms: a 630 px
        // drag.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 640; y += 40)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 640, 0));
        // Advances the main looper clock one second so that work scheduled by the gesture runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Looks only at the latest toast, polling until its text equals the string resource.
     */
    private void toast(int id) throws Exception {
        final String text = ctx.getString(id);
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A one-slot array carries the intent out of the lambda, which cannot assign a local;
     * getNextStartedActivity consumes what it returns, so each start is seen once.
     */
    private Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(ctx).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Advances the paused main looper clock by 100 ms and runs the tasks due in that time; it does
     * not wait for worker threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the screens' worker threads and the service answer, running what they post to the main thread. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // The 15 s limit is wall-clock time, separate from the looper clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs everything posted to the main thread before each check, so results that worker
            // threads hand back are applied.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The 20 ms sleep gives worker threads and the service time to progress between
            // checks.
            Thread.sleep(20);
        }
    }
}
