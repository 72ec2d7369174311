/*
 * Walks the sign-up and sign-in screens end to end under Robolectric. StandInServiceRule supplies
 * the service each screen talks to, and the shared Settings carry username, password, session and
 * active event from step to step. Screens do their network work on worker threads and post back to
 * the main looper. Every check that waits on a result therefore goes through until, which idles
 * the main looper and polls a condition for up to 15 seconds. Started screens are taken from the
 * application's shadow with nextStarted and, where a test follows them, built again from that
 * intent. Some tests edit the service's JSON data before opening a screen.
 */
package com.zalrotec.meetup.activity;

import static com.zalrotec.meetup.activity.Screens.text;
import static com.zalrotec.meetup.activity.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.StandInServiceRule;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.AuthGateway;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Getting in: start-up routing, account creation, log-in, event selection and joining an event,
 * each through its screens against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class GettingInTest {

    /**
     * JUnit makes a new test instance, and so a new rule object, for each test; tests read and
     * change its JSON data directly through getService.
     */
    @Rule
    public StandInServiceRule service = new StandInServiceRule();

    /**
     * Settings and the gateways are all given this application context, so what one screen stores
     * is read by the next.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsTheSplashThenRoutesByStoredSessionAndEvent() throws Exception {
        // With no stored session the launcher routes to account creation.
        assertEquals(CreateAccountActivity.class.getName(), launch());

        // Authenticating through the gateway stores a session without an event, and that routes to
        // event selection.
        new AuthGateway(ctx).AuthenticateUser("ben", "ben2026");
        assertEquals(SelectInstanceActivity.class.getName(), launch());

        // A sign-in that also sets event 101 routes straight to the start screen.
        service.signIn("anna", "anna2026", 101);
        assertEquals(StartActivity.class.getName(), launch());

        // Left and come back to within the splash time, it moves on once.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // pause and resume both run before the splash delay has passed, so the delayed switch and
        // the resume could each start a screen.
        splash.pause().resume();
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The screen decides on a worker thread; give a second switch the time to show.
        Thread.sleep(1000);
        // Null here means no second start followed the one already taken off the queue.
        assertNull(shadowOf(ctx).getNextStartedActivity());
    }

    @Test
    public void createAccountShowsTheFieldsOfTheApplicationsAccountType() throws Exception {
        // With the default application data, the username and password fields show and the
        // application-code field is hidden.
        assertFields(createAccountScreen(), View.VISIBLE, View.VISIBLE, View.GONE);

        // The changed data hides the password field and shows the code field; the screen is opened
        // again so that it reads the edited Application object.
        application().put("CreateAccountType", "AutoCreatePassword").put("HasApplicationCode", true)
                .put("IsMultiInstanceApplication", false);
        assertFields(createAccountScreen(), View.VISIBLE, View.GONE, View.VISIBLE);
    }

    @Test
    public void createAccountRefusesAnEmptyFieldAndATakenNameThenLogsInToEventSelection() throws Exception {
        CreateAccountActivity screen = createAccountScreen();
        // With both fields empty, the username message is expected, and it is read without
        // waiting, so this check raises its toast on the main thread at once.
        screen.findViewById(R.id.createaccount_BtnCreate).performClick();
        assertEquals(str(R.string.createaccountUsernameRequired), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.createaccount_TxtUsername, "anna");
        type(screen, R.id.createaccount_TxtPassword, "erik2026");
        screen.findViewById(R.id.createaccount_BtnCreate).performClick();
        // The taken name is rejected through the service, so this toast comes back asynchronously
        // and is awaited.
        toast(R.string.createaccountErrorUsernameTaken);

        type(screen, R.id.createaccount_TxtUsername, "erik");
        // The password typed earlier stays in its field; only the username changes.
        screen.findViewById(R.id.createaccount_BtnCreate).performClick();
        assertEquals(SelectInstanceActivity.class.getName(), nextStarted().getComponent().getClassName());
        // getUser returning the account shows the service stored it.
        assertNotNull(service.getService().getUser("erik"));

        // The log-in screen is later filled with the account just created.
        screen.findViewById(R.id.createaccount_BtnLogin).performClick();
        // Login2Activity is built from the intent the create screen started, so whatever that
        // intent carries reaches the new screen.
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class, nextStarted()).setup().get();
        assertEquals("erik", text(login, R.id.login_TxtUsername));
        assertEquals("erik2026", text(login, R.id.login_TxtPassword));
    }

    @Test
    public void createAccountWithoutFieldsCreatesOneAtOnceAndKeepsItsCredentials() throws Exception {
        // With AutoCreateUsernameAndPassword the screen creates an account as soon as it opens,
        // without a click.
        application().put("CreateAccountType", "AutoCreateUsernameAndPassword");
        Robolectric.setupActivity(CreateAccountActivity.class);

        assertEquals(SelectInstanceActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The stored username finds the created account, and the password the service holds for it
        // must equal the one kept in Settings.
        JSONObject created = service.getService().getUser(Settings.getUsername(ctx));
        assertEquals(created.getString("Password"), Settings.getPassword(ctx));
        assertNotNull(Settings.getSessionIdentifier(ctx));
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPasswordThenStoresTheSessionAndOpensEventSelection() throws Exception {
        // The log-in screen is reached through the create screen's log-in button, as a user would
        // reach it.
        createAccountScreen().findViewById(R.id.createaccount_BtnLogin).performClick();
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class, nextStarted()).setup().get();

        type(login, R.id.login_TxtUsername, "anna");
        login.findViewById(R.id.login_BtnLogin).performClick();
        // The password is still empty, and this message is read without waiting.
        assertEquals(str(R.string.loginEnterUsernameAndPassword), ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_TxtPassword, "anna2025");
        login.findViewById(R.id.login_BtnLogin).performClick();
        // A wrong password is refused through the service, so the toast is awaited.
        toast(R.string.loginInvalidCredentials);

        type(login, R.id.login_TxtPassword, "anna2026");
        login.findViewById(R.id.login_BtnLogin).performClick();
        // In this multi-event application the user lands on the event list, to pick the event.
        Intent next = nextStarted();
        assertEquals("anna", Settings.getUsername(ctx));
        // The landing class is resolved from the started intent rather than assumed, so the
        // instanceof check below states where the user actually landed.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity landed = Robolectric.buildActivity(screen, next).setup().get();
        assertTrue(landed instanceof SelectInstanceActivity);
        final ListView list = ((SelectInstanceActivity) landed).getListView();
        // Three rows means the event list was fetched from the service after the screen opened.
        until(() -> list.getChildCount() == 3);
    }

    @Test
    public void eventSelectionListsTheEventsWithLogosRefreshesOnPullAndOpensTheTappedOne() throws Exception {
        new AuthGateway(ctx).AuthenticateUser("ben", "ben2026");
        SelectInstanceActivity screen = Robolectric.setupActivity(SelectInstanceActivity.class);
        final ListView list = screen.getListView();
        until(() -> list.getChildCount() == 3);
        assertEquals("Nordic Dev Days 2026", text(list.getChildAt(0), R.id.rowInstanceNameLine));
        assertEquals("Community Meetup November", text(list.getChildAt(2), R.id.rowInstanceNameLine));
        final ImageView logo = (ImageView) list.getChildAt(1).findViewById(R.id.rowInstanceIcon);
        // The logo's tag holds its image address, while the image itself loads later; hence the
        // wait for a drawable.
        assertTrue(((String) logo.getTag()).endsWith("img/logo-102.png"));
        until(() -> logo.getDrawable() != null);

        // Marking event 103 deleted on the service and pulling to refresh must drop it, leaving
        // two rows.
        service.getService().getInstance(103).put("Deleted", true);
        pullDown(screen.findViewById(R.id.multiSwipeRefreshLayout));
        until(() -> list.getChildCount() == 2);

        // After the delete, position 1 is the second remaining event; performItemClick with the
        // row view, position and id runs the list's item click listener.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent details = nextStarted();
        assertEquals(SelectInstanceDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the event as the serializable extra named instance.
        assertEquals("Partner Summit 2026", ((ApplicationInstance) details.getSerializableExtra("instance")).getName());
    }

    @Test
    public void eventSelectionOfflineOffersToTryAgain() throws Exception {
        new AuthGateway(ctx).AuthenticateUser("ben", "ben2026");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the screen see the device as offline, so the error container
        // shows.
        shadowOf(cm).setActiveNetworkInfo(null);

        SelectInstanceActivity screen = Robolectric.setupActivity(SelectInstanceActivity.class);
        View error = screen.findViewById(R.id.selectinstance_llErrorContainer);
        assertEquals(View.VISIBLE, error.getVisibility());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.multiSwipeRefreshLayout);
        // Pulling while offline must not leave the spinner refreshing.
        pullDown(swipe);
        assertFalse(swipe.isRefreshing());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, try again fetches the list and hides the error view.
        screen.findViewById(R.id.selectinstance_buttonTryAgain).performClick();
        final ListView list = screen.getListView();
        // The adapter count is checked, which does not depend on the list having laid out its
        // rows.
        until(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void joiningRefusesAWrongCodeThenStoresTheEventAndOpensStart() throws Exception {
        // Event 102 asks for a code but not for names, so the first-name row is hidden.
        SelectInstanceDetailsActivity screen = detailsScreen(102);
        assertEquals("Partner Summit 2026", text(screen, R.id.selectedinstancedetails_TvInstanceName));
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutFirstName).getVisibility());

        type(screen, R.id.selectedinstancedetails_txtInstanceCode, "SUMMIT25");
        screen.findViewById(R.id.selectedinstancedetails_btnOk).performClick();
        toast(R.string.selectInstanceDetailInvalidCode);
        // After the refused code the screen stays open for another try.
        assertFalse(screen.isFinishing());

        type(screen, R.id.selectedinstancedetails_txtInstanceCode, "SUMMIT26");
        screen.findViewById(R.id.selectedinstancedetails_btnOk).performClick();
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The chosen event is stored both in the local settings and on the user's account at the
        // service.
        assertEquals(102, Settings.GetActiveInstanceId(ctx));
        assertEquals(102, service.getService().getUser("ben").getInt("CurrentInstanceId"));
    }

    @Test
    public void joiningAnEventThatAsksForNamesShowsTheDisclaimerLinkAndRefusesMissingNames() throws Exception {
        // Event 103 asks for names instead of a code, and its disclaimer text holds exactly one
        // link span.
        SelectInstanceDetailsActivity screen = detailsScreen(103);
        assertEquals(View.GONE, screen.findViewById(R.id.selectedinstancedetails_txtInstanceCode).getVisibility());
        Spanned disclaimer = (Spanned) ((TextView) screen.findViewById(R.id.textViewDisclaimerText)).getText();
        assertEquals(1, disclaimer.getSpans(0, disclaimer.length(), URLSpan.class).length);

        type(screen, R.id.participantCreateEditFirstName, "Ben");
        screen.findViewById(R.id.selectedinstancedetails_btnOk).performClick();
        // The expected toast lists both name messages, each on its own line starting with a dash.
        toast("- " + str(R.string.participantCreateEditFirstNameRequired) + "\n- " + str(R.string.participantCreateEditLastNameRequired));

        type(screen, R.id.participantCreateEditLastName, "Berg");
        screen.findViewById(R.id.selectedinstancedetails_btnOk).performClick();
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        JSONArray participants = service.getService().getInstance(103).getJSONArray("Participants");
        // The new participant is expected as the last entry of the event's Participants array.
        JSONObject ben = participants.getJSONObject(participants.length() - 1);
        assertEquals("ben Ben Berg", ben.getString("Username") + " " + ben.getString("FirstName") + " " + ben.getString("LastName"));
    }

    @Test
    public void joiningThatFailsShowsTheErrorAndClosesTheProgressDialog() throws Exception {
        SelectInstanceDetailsActivity screen = detailsScreen(101);
        // Replacing the session with an unknown value makes the join call fail at the service.
        Settings.setSessionIdentifier("expired", ctx);
        screen.findViewById(R.id.selectedinstancedetails_btnOk).performClick();

        // Waits until the latest dialog is one that is not a ProgressDialog, which is the error
        // alert checked next.
        until(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(str(R.string.errorAlertTitle), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Every dialog shown during the test must either not be a progress dialog or be dismissed
        // by now.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    /** Starts the launcher activity of the manifest and returns the screen it routes to after the splash. */
    private String launch() throws Exception {
        // The launcher is found through the package manager rather than named, so the test follows
        // whatever the manifest declares.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        String launcher = ctx.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
        // Before the delay runs, the splash layout must be on screen.
        assertTrue(splash.findViewById(R.id.splashscreen).isShown());
        // Two seconds of main-looper time run the splash's delayed switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return nextStarted().getComponent().getClassName();
    }

    /**
     * Waits for the create button to show, the point at which the tests treat the screen as ready
     * to read or use.
     */
    private CreateAccountActivity createAccountScreen() throws Exception {
        final CreateAccountActivity screen = Robolectric.setupActivity(CreateAccountActivity.class);
        until(() -> screen.findViewById(R.id.createaccount_BtnCreate).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Each int is an expected View visibility for the username, password and application-code
     * fields, in that order.
     */
    private static void assertFields(Activity screen, int username, int password, int code) {
        assertEquals(username, screen.findViewById(R.id.createaccount_TxtUsername).getVisibility());
        assertEquals(password, screen.findViewById(R.id.createaccount_TxtPassword).getVisibility());
        assertEquals(code, screen.findViewById(R.id.createaccount_TxtAppCode).getVisibility());
    }

    /** ben, signed in without an event, opens an event from the list. */
    private SelectInstanceDetailsActivity detailsScreen(int instanceId) throws Exception {
        new AuthGateway(ctx).AuthenticateUser("ben", "ben2026");
        // Stays null if no event returned by the gateway has this id; if several match, the loop
        // keeps the last.
        ApplicationInstance event = null;
        for (ApplicationInstance ai : new ApplicationInstanceGateway(ctx).getApplicationInstances())
            if (ai.getId() == instanceId) event = ai;
        // The event is passed as the serializable extra instance, the same key the event list
        // uses.
        Intent intent = new Intent(ctx, SelectInstanceDetailsActivity.class).putExtra("instance", event);
        return Robolectric.buildActivity(SelectInstanceDetailsActivity.class, intent).setup().get();
    }

    private JSONObject application() throws Exception {
        // Returns the live Application object inside the service data, so puts on it change what
        // the next screen reads.
        return service.getService().getData().getJSONObject("Application");
    }

    /** Drags down from the top of the view, as a finger pulls to refresh. */
    private static void pullDown(View view) {
        // Every event shares one down time t. The 16 moves step y from 40 to 640 by 40 pixels,
        // timed t plus y, and the lift comes at 640 after 700 ms.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 640; y += 40)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 640, 0));
        // Robolectric draws no frames, so the spinner's animation is ended by hand; the refresh starts when it ends.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "mCircleView"), "onAnimationEnd");
    }

    private String str(int id) {
        return ctx.getString(id);
    }

    private void toast(int id) throws Exception {
        toast(str(id));
    }

    /**
     * Compares with equals against the latest toast, so an earlier toast with the same text also
     * satisfies it.
     */
    private static void toast(final String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent nextStarted() throws Exception {
        // A one-element array lets the lambda keep what it polled. getNextStartedActivity takes
        // each intent off the queue, so the first non-null one must be kept.
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(ctx).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Lets the screens' worker threads and the service answer, running what they post to the main thread. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper first so callbacks posted by worker threads run, then
        // checks. Without success for 15 seconds the assertTrue fails with timed out. It sleeps 20
        // ms between rounds so the workers can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
