/*
 * Shows a swipeable sequence of notifications, one page per id passed in the starting intent, and
 * lets the user answer them. onCreate reads the ordered ids, and the pager adapter builds each
 * page through getView and setContent, which fill the title, description and icon and add a text
 * box, radio group or check boxes based on the notification type. renderButtons wires the submit
 * and revoke buttons, which hand the page view and notification to a FeedbackRunnable on a worker
 * thread that calls the NotificationGateway and then returns to the UI thread to swap buttons or
 * report errors. Notifications that carry a code keep their content hidden until the matching code
 * is typed into a dialog, which is shown when their page is selected.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.Notification;
import com.zalrotec.meetup.entity.NotificationOption;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.NotificationGateway;

import java.util.ArrayList;

/**
 * This is a view activity which is viewed under the latest updates tab
 *
 */
public class LatestUpdatesDetailActivity extends BaseActivity {
    /**
     * Log tag used when loading a notification for a newly selected page fails.
     */
    private static final String TAG = "LatestUpdatesDetailActivity";
    /**
     * The pager that holds one page per entry of _latestIds, in the same order.
     */
    private ViewPager _viewPager;
    private ApplicationInstanceGateway _ag;
    private TextView _tvInstanceName;
    /**
     * Gateway shared by page building, the page-change listener and every feedback and revoke
     * thread.
     */
    private NotificationGateway ng;

    /**
     * The one progress dialog currently tracked; each post or revoke replaces it, and
     * dismissProgressDialog closes it.
     */
    private ProgressDialog _progressDialog;
    private ImageLoader imageLoader;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_NOTIFICATION_CODE = 1;
    /**
     * Notification ids in page order; a pager position is an index into this array, and its length
     * is the page count.
     */
    int[] _latestIds;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.latestupdatesdetail);

        // Initialize our ViewPager
        _viewPager = (ViewPager) findViewById(R.id.latestupdatesdetail_view_pager);
        _ag = new ApplicationInstanceGateway(this.getApplicationContext());
        imageLoader = new ImageLoader(this.getApplicationContext());

        _tvInstanceName=(TextView)findViewById(R.id.tvInstanceName);
        // The instance name label appears only in multi-app mode. Its text is still set below, so
        // the instance data is always loaded.
        if(!Settings.getIsMultiApp(this.getApplicationContext())) {
            _tvInstanceName.setVisibility(View.GONE);
        }

        ApplicationInstance instance = _ag.getApplicationInstanceData(false);
        _tvInstanceName.setText(instance.getName());

        // Check intent for extras
        Bundle extrasBundle = this.getIntent().getExtras();

        ng = new NotificationGateway(this.getApplicationContext());
        // Starting page. It stays 0 when there are no extras, no LatestUpdateId, or the requested
        // id is not in the list.
        int currentIx = 0;
        if(extrasBundle != null) {
            if(extrasBundle.containsKey("LatestIds")) {
                _latestIds = extrasBundle.getIntArray("LatestIds");
            } else {
                // Without a LatestIds extra the pager gets an empty array and shows no pages.
                _latestIds = new int[0];
            }

            if(extrasBundle.containsKey("LatestUpdateId")) {
                int notId = extrasBundle.getInt("LatestUpdateId");
                // The loop does not break, so if an id occurs twice the last match wins. For
                // example, ids {5, 9, 5} with LatestUpdateId 5 start at index 2.
                for(int i=0; i < _latestIds.length; i++) {
                    if (_latestIds[i] == notId)
                        currentIx = i;
                }
            }
        }

        // The adapter is set before the current item so that setCurrentItem has pages to move to.
        _viewPager.setAdapter(new MyPagerAdapter());
        _viewPager.setCurrentItem(currentIx);
        // Added after setCurrentItem, so the page-change callback handles pages the user swipes
        // to.
        _viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                                
                try {
                	 // Reloads the notification for the selected page so the code and its entered
                	 // flag are read fresh.
                	 Notification notification = ng.getNotificationById(_latestIds[position]);
                     final int id = notification.getId();
                     String code = notification.getCode();
                     // A code dialog appears only when the notification has a non-empty code that
                     // this device has not yet recorded as entered for its id.
                     if (!TextUtils.isEmpty(code)
                             && !Settings.isLastNotificationCodeEntered(LatestUpdatesDetailActivity.this, id)) {
                         // The id, title and code travel in a Bundle because the managed dialog is
                         // built once and refilled for each notification in onPrepareDialog.
                         Bundle args = new Bundle();
                         args.putInt("notificationId", id);
                         args.putString("notificationTitle", notification.getTitle());
                         args.putString("code", code);
                         showDialog(DIALOG_NOTIFICATION_CODE, args);
                     }
                } catch (MeetupException e) {
                    // A failed lookup is only logged, and that page keeps whatever setContent
                    // rendered.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });      
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id returns null, meaning there is no dialog for it.
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_NOTIFICATION_CODE: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                // The dialog body is inflated here once. onPrepareDialog later finds its title and
                // input views by id.
                builder.setView(getLayoutInflater().inflate(R.layout.dialog_notification_code, null));
                builder.setNeutralButton(android.R.string.cancel, null);
                // The OK button gets no listener here. The real handler is attached in onShow so a
                // wrong code does not close the dialog.
                builder.setPositiveButton(android.R.string.ok, null);
                dialog = builder.create();
                break;
            }
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
        // The reused dialog is filled from args on every showing, so the title and expected code
        // match the notification that triggered it.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_NOTIFICATION_CODE: {
                final int notificationId = args.getInt("notificationId");
                final String notificationTitle = args.getString("notificationTitle");
                TextView textViewCodeTitle = (TextView) dialog.findViewById(R.id.textViewCodeTitle);
                textViewCodeTitle.setText(getString(R.string.latest_updates_notification_input_code, notificationTitle));
                final String code = args.getString("code");
                final EditText editTextNotificationCode = (EditText) dialog.findViewById(R.id.editTextNotificationCode);
                // The positive button exists only once the dialog is shown. Replacing its click
                // listener there removes AlertDialog's default dismiss-on-click, which keeps the
                // dialog open after a wrong entry.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String currentCode = editTextNotificationCode.getText().toString();
                                        // Exact, case-sensitive comparison of the typed text with
                                        // the notification's code.
                                        if (code.equals(currentCode)) {
                                            // Records the id as entered, so later selections of
                                            // this page and later renderings in setContent skip
                                            // the dialog and keep the content visible.
                                            Settings.setLastNotificationCodeEntered(LatestUpdatesDetailActivity.this,
                                                    notificationId);
                                            // Finds the page by its tag, the boxed notification id
                                            // set in getView, and shows the scroll view that
                                            // setContent hid.
                                            _viewPager.findViewWithTag(notificationId).findViewById(R.id.svLatestUpdatesDetails).setVisibility(View.VISIBLE);
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(
                                                    LatestUpdatesDetailActivity.this,
                                                    R.string.latest_updates_notification_wrong_code,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                });
                break;
            }
        }
    }

	/**
	 * Adapter that turns a pager position into a page built for _latestIds at that index.
	 */
	private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The page count follows the id array, so the ids must be set before the adapter is
            // attached.
            return _latestIds.length;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            int notId = _latestIds[position];
            // Each page view is built fresh from the gateway every time the pager instantiates it.
            View view = LatestUpdatesDetailActivity.this.getView(notId);
            ((ViewPager) container).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page view is its own key, so identity equality is enough.
            return view == ((View) object);
        }
    }

    private View getView(int notificationId) {
        // This is inflated without a parent so the adapter can add it to the pager. Every page
        // repeats the same ids, so all lookups in setContent go through this view. The tag is
        // the notification id, so the code dialog finds the page it was shown for.
        View pageView = getLayoutInflater().inflate(R.layout.latestupdatesdetail2, null);
        pageView.setTag(notificationId);
        setContent(notificationId, pageView);
        return pageView;
    }

    /** Sets the details view active */
    private void setContent(int notId, final View contentView)
    {
        try
        {
            // Every field on the page comes from this one lookup. If it fails, the catch below
            // shows an alert and the page stays partly filled.
            final Notification currentNot = ng.getNotificationById(notId);

            ScrollView scrollViewNotification = (ScrollView) contentView.findViewById(R.id.svLatestUpdatesDetails);
            // This uses the same rule as the page-change listener. A coded notification without a
            // recorded entry keeps its details invisible, not gone, so the layout keeps its space
            // until the code is accepted.
            if (!TextUtils.isEmpty(currentNot.getCode())
                    && !Settings.isLastNotificationCodeEntered(this, notId)) {
                scrollViewNotification.setVisibility(View.INVISIBLE);
            }

            ImageView imageViewNotificationType = (ImageView) contentView.findViewById(R.id.imageViewNotificationType);

            TextView tvTitle = (TextView)contentView.findViewById(R.id.tvLatestUpdatesDetailTitle);
            TextView tvDesc = (TextView)contentView.findViewById(R.id.tvLatestUpdatesDetailDescription);

            ImageView imageViewThumbnail = (ImageView)contentView.findViewById(R.id.ivLatestUpdateDetailThumbnail);
            String thumbnailUrl = currentNot.getThumbnailUrl();
            // A thumbnail is requested only for a non-empty URL; otherwise the image view keeps
            // its layout default.
            if(!TextUtils.isEmpty(thumbnailUrl)) {
                imageViewThumbnail.setTag(thumbnailUrl);
                imageLoader.DisplayImage(thumbnailUrl, null, imageViewThumbnail);
            }

            tvTitle.setText(currentNot.getTitle());
            // An empty description removes the text view from the layout instead of showing a
            // blank line.
            if (currentNot.getDescription().length() == 0) {
                tvDesc.setVisibility(View.GONE);
            } else {
                tvDesc.setText(currentNot.getDescription());
            }

            LinearLayout lastestUpdatesResponseArea;
            lastestUpdatesResponseArea  = (LinearLayout)contentView.findViewById(R.id.llLastestUpdatesResponseArea);

            // Type names are matched case-insensitively. Each branch sets the header icon and
            // stores the same resource id on the notification, so the results screen can show the
            // matching icon.
            String notificationType = currentNot.getNotificationType();
            if(notificationType.equalsIgnoreCase("NoAction")) {
                imageViewNotificationType.setImageResource(R.drawable.list_view_notifications_information);
                currentNot.setIconResId(R.drawable.list_view_notifications_information);
            }
            else if (notificationType.equalsIgnoreCase("TextAction") || notificationType.equalsIgnoreCase("TextMultipleAnswersOption")) {
                imageViewNotificationType.setImageResource(R.drawable.list_view_notifications_text_feedback);
                currentNot.setIconResId(R.drawable.list_view_notifications_text_feedback);
                renderTextAction(lastestUpdatesResponseArea, contentView, currentNot);
            }
            else if(notificationType.equalsIgnoreCase("ChoiceAction")) {
                imageViewNotificationType.setImageResource(R.drawable.list_view_notifications_choice);
                currentNot.setIconResId(R.drawable.list_view_notifications_choice);
                renderChoiceAction(lastestUpdatesResponseArea, contentView, currentNot);
            }
            else if(notificationType.equalsIgnoreCase("MultipleChoiceAction")) {
                imageViewNotificationType.setImageResource(R.drawable.list_view_notifications_choice);
                currentNot.setIconResId(R.drawable.list_view_notifications_choice);
                renderMultipleChoiceAction(lastestUpdatesResponseArea, contentView, currentNot);
            }

            // Buttons are wired after the response area is filled, because submit reads the
            // widgets the render methods added.
            renderButtons(contentView, currentNot);
        }
        catch (MeetupException mex) {
            // Load errors show an alert with the exception message instead of closing the
            // activity.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(this.getResources().getString(R.string.errorAlertTitle));
            alertDialog.setMessage(mex.getMessage());
            alertDialog.show();
        }
    }

    private void renderButtons(final View contentView, final Notification currentNot) {
        Button buttonResult = (Button) contentView.findViewById(R.id.buttonNotificationResult);
        // The results button opens the results screen only when the notification allows it;
        // otherwise it is hidden but keeps its space.
        if(currentNot.isEnableClientShowResults()) {
        	buttonResult.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Create intent for activity to start
                    Intent intent = new Intent(LatestUpdatesDetailActivity.this, LatestUpdatesDetailResultActivity.class);
                    // The id, icon resource and title are all the results screen receives about
                    // this notification.
                    intent.putExtra("notificationId", currentNot.getId());
                    intent.putExtra("notificationIconResId", currentNot.getIconResId());
                    intent.putExtra("notificationTitle", currentNot.getTitle());
                    startActivity(intent);
                }
            });
        } else {
        	buttonResult.setVisibility(View.INVISIBLE);
        }
        
        // Add click handler for button
        Button btnSubmit = (Button)contentView.findViewById(R.id.btnLatestUpdatesSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The type is read when the button is clicked, and it selects which widgets are
                // read and which gateway call postFeedback makes.
                String feedbackType = currentNot.getNotificationType();
                EditText editTextAction = (EditText)contentView.findViewById(R.id.textActionEditText);
                // ******************
                // TextAction
                // ******************
                if(feedbackType.equalsIgnoreCase("TextAction") || feedbackType.equalsIgnoreCase("TextMultipleAnswersOption")) {                    
                	// No text input -> Present message (toast) to user
                    if(editTextAction.getText().toString().length() == 0) {
                        Toast t = Toast.makeText(LatestUpdatesDetailActivity.this.getApplicationContext(), LatestUpdatesDetailActivity.this.getResources().getString(R.string.latestRequiresText), Toast.LENGTH_SHORT);
                        t.show();
                    }
                    // Text input present - Post
                    else {
                        postFeedback(contentView, currentNot, feedbackType, editTextAction.getText().toString(), null);
                    }
                }
                // ******************
                // ChoiceAction
                // ******************
                else if(feedbackType.equalsIgnoreCase("ChoiceAction")) {
                    RadioGroup rg = (RadioGroup)contentView.findViewById(R.id.rgChoiceActionContainer);
                    int childCnt = rg.getChildCount();
                    // 0 serves as the no-selection marker. Each radio button's view id was
                    // replaced by its option id in renderChoiceAction, so the checked button's id
                    // is the option id to post.
                    int selId = 0;
                    for(int i = 0; i < childCnt; i++) {
                        RadioButton rb = (RadioButton)rg.getChildAt(i);
                        if(rb.isChecked()) {
                            selId = rb.getId();
                        }
                    }

                    // No selection -> Present Toast
                    if(selId == 0) {
                        Toast t = Toast.makeText(LatestUpdatesDetailActivity.this.getApplicationContext(), LatestUpdatesDetailActivity.this.getResources().getString(R.string.latestRequiresSelection), Toast.LENGTH_SHORT);
                        t.show();
                    }
                    // Selected - Post feedback
                    else {
                        // A single choice is still posted as a one-element array, through the same
                        // gateway call used for multiple choice.
                        Integer[] uIdArr = {Integer.valueOf(selId)};
                        postFeedback(contentView, currentNot, feedbackType, null, uIdArr);
                    }
                }
                // ******************
                // MultipleChoiceAction
                // ******************
                else if(feedbackType.equalsIgnoreCase("MultipleChoiceAction")) {
                    // Every child of the response area is cast to CheckBox, so for this type the
                    // area must contain only the check boxes added by renderMultipleChoiceAction.
                    LinearLayout ll = (LinearLayout)contentView.findViewById(R.id.llLastestUpdatesResponseArea);
                    int childCnt = ll.getChildCount();

                    ArrayList<Integer> lstSelected = new ArrayList<Integer>();

                    for(int i = 0; i < childCnt; i++) {
                        CheckBox cb = (CheckBox)ll.getChildAt(i);
                        if(cb.isChecked()) {
                            // Check box ids were replaced by option ids when rendered, so this
                            // collects option ids in display order.
                            lstSelected.add(Integer.valueOf(cb.getId()));
                        }
                    }

                    // No selection present -> Present Toast
                    if(lstSelected.size() == 0) {
                        Toast t = Toast.makeText(LatestUpdatesDetailActivity.this.getApplicationContext(), LatestUpdatesDetailActivity.this.getResources().getString(R.string.latestRequiresSelection), Toast.LENGTH_SHORT);
                        t.show();

                    }
                    // Post feedback
                    else {
                        // For example, with options 4, 7 and 9 shown and 4 and 9 checked, the list
                        // becomes [4, 9] and is posted as Integer[]{4, 9}.
                        postFeedback(contentView, currentNot, feedbackType, null, lstSelected.toArray(new Integer[0]));
                    }
                }
            }
        });
        // Submit starts hidden. The block at the end of this method decides whether submit or
        // revoke is shown.
        btnSubmit.setVisibility(View.GONE);

        Button btnRevoke = (Button) contentView.findViewById(R.id.btnLatestUpdatesRevoke);
        btnRevoke.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This indeterminate progress dialog is closed by whichever UI-thread runnable the
                // worker posts back: success, no internet or error.
                _progressDialog = ProgressDialog.show(LatestUpdatesDetailActivity.this, null, LatestUpdatesDetailActivity.this.getResources().getString(R.string.latestRevokeFeedback), true);
                FeedbackRunnable runnable = new FeedbackRunnable() {
                    public void run() {
                        // The gateway's boolean return is read as whether the network was
                        // reachable. False leads to the no-internet toast, not an error.
                        boolean internetAccess = true;

                        try {
                            // This runs on the worker thread. Views are touched only inside
                            // runnables passed to runOnUiThread.
                            internetAccess = ng.revokeFeedback(_notification.getId());

                            if(internetAccess) {
                                // The UI runnable gets its own copy of the page view and
                                // notification, because the outer runnable's fields are not
                                // visible to it as its own.
                                FeedbackRunnable successrevoce = new FeedbackRunnable() {
                                    public void run() {
                                        dismissProgressDialog();

                                        EditText editTextAction = (EditText)_contentView.findViewById(R.id.textActionEditText);
                                        // Only text-type pages have this edit box. Other types
                                        // skip the clearing step and only switch buttons.
                                        if(editTextAction != null) {
                                            setTextActionClearedEnabled(_contentView);
                                        }

                                        // Once feedback is revoked, the page can be answered
                                        // again, so revoke is replaced by submit.
                                        switchToSubmitButton(_contentView);

                                        Toast t = Toast.makeText(LatestUpdatesDetailActivity.this.getApplicationContext(), LatestUpdatesDetailActivity.this.getResources().getString(R.string.latestFeedbackRevoked), Toast.LENGTH_SHORT);
                                        t.show();
                                    }
                                };

                                successrevoce.setContentView(_contentView);
                                successrevoce.setNotification(_notification);

                                LatestUpdatesDetailActivity.this.runOnUiThread(successrevoce);
                            } else {
                                LatestUpdatesDetailActivity.this.runOnUiThread(noInternetPostFeedbackOnThread);
                            }
                        }
                        catch (final MeetupException e) {
                            LatestUpdatesDetailActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissProgressDialog();
                                    AlertDialog alertDialog = new AlertDialog.Builder(LatestUpdatesDetailActivity.this).create();
                                    alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
                                    alertDialog.setMessage(e.getMessage());
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                };

                runnable.setContentView(contentView);
                runnable.setNotification(currentNot);
                // Named worker thread, so the gateway's network call stays off the UI thread.
                Thread t = new Thread(null, runnable, "RevokeFeedbackThread");
                t.start();
            }
        });

        btnRevoke.setVisibility(View.GONE);
        
        // NoAction pages get neither submit nor revoke and always hide the results button. Every
        // other type shows submit, or revoke when feedback already exists.
        if(!currentNot.getNotificationType().equalsIgnoreCase("NoAction")) {
        	btnSubmit.setVisibility(View.VISIBLE);
        	// Existing feedback means the page was answered before, so only revoke is offered.
        	if(currentNot.getNotificationFeedback() != null) switchToRevokeButton(contentView);
        } else if("NoAction".equalsIgnoreCase(currentNot.getNotificationType())) {
        	buttonResult.setVisibility(View.INVISIBLE);
        }
    }

    private void renderTextAction(LinearLayout ll, View contentView, Notification currentNot) {
    	final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The text input layout is inflated straight into the response area, so its edit box can
        // be found through the page view.
        inflater.inflate(R.layout.textaction, ll);
        String notificationType = currentNot.getNotificationType();
        // Previous feedback fills the box. The box stays editable only for TextAction, so
        // TextMultipleAnswersOption shows earlier text read-only.
        if (currentNot.getNotificationFeedback() != null) {
            changeTextAction(contentView, currentNot.getNotificationFeedback().getText(),
            		notificationType.equalsIgnoreCase("TextAction"));
        }
    }

    private void changeTextAction(View contentView, String feedbacktext, boolean isEnabled) {
        EditText editTextAction = (EditText) contentView.findViewById(R.id.textActionEditText);
        editTextAction.setText(feedbacktext);
        editTextAction.setEnabled(isEnabled);
    }

    /**
     * Resets the text box to an empty, editable state. It is used after a revoke and after a text
     * answer that is not persisted.
     */
    private void setTextActionClearedEnabled(View contentView) {
        EditText editTextAction = (EditText)contentView.findViewById(R.id.textActionEditText);
        editTextAction.setText("");
        editTextAction.setEnabled(true);
    }

    /**
     * Puts the page into the answered state. It hides submit, shows revoke and enables the results
     * button.
     */
    private void switchToRevokeButton(View contentView) {
    	Button button = (Button) contentView.findViewById(R.id.buttonNotificationResult);
		button.setEnabled(true);
		
        Button btnRevoke = (Button) contentView.findViewById(R.id.btnLatestUpdatesRevoke);
        Button btnSubmit = (Button)contentView.findViewById(R.id.btnLatestUpdatesSubmit);

        btnSubmit.setVisibility(View.GONE);
        btnRevoke.setVisibility(View.VISIBLE);
    }
    
    /**
     * The reverse of switchToRevokeButton. The results button is left as it is.
     */
    private void switchToSubmitButton(View contentView) {
        Button btnRevoke = (Button) contentView.findViewById(R.id.btnLatestUpdatesRevoke);
        Button btnSubmit = (Button)contentView.findViewById(R.id.btnLatestUpdatesSubmit);

        btnRevoke.setVisibility(View.GONE);
        btnSubmit.setVisibility(View.VISIBLE);
    }

    private void renderChoiceAction(LinearLayout ll, View contentView, Notification currentNot) {
        LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
        inflater.inflate(R.layout.choiceaction, ll);

        RadioGroup rg = (RadioGroup) contentView.findViewById(R.id.rgChoiceActionContainer);
        // -1 means no previous answer. Only the first stored option id is used, since a
        // single-choice page can have one checked button.
        int selOption = -1;
        if(currentNot.getNotificationFeedback() != null) {
            int[] options = currentNot.getNotificationFeedback().getOptionIds();
            if(options != null) {
                if(options.length > 0) {
                    selOption = options[0];
                }
            }
        }

        ArrayList<NotificationOption> options = currentNot.getNotificationOptions();
        for(NotificationOption o : options) {
            // Each alternative is inflated into the radio group with the same layout id. The find
            // below returns the new button only because earlier buttons already had their ids
            // replaced by option ids.
            inflater.inflate(R.layout.choiceactionalternative, rg);
            RadioButton rb = (RadioButton) rg.findViewById(R.id.rbChoiceActionAlternative);
            rb.setText("  " + o.getText());
            int id = o.getId();
            // The view id becomes the option id, which the submit handler reads back as the chosen
            // option.
            rb.setId(id);
            if(id == selOption) {
                rb.setChecked(true);
            }
        }
    }

    private void renderMultipleChoiceAction(LinearLayout ll, View contentView, Notification currentNot) {
        ArrayList<NotificationOption> options = currentNot.getNotificationOptions();
        LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());

        // With no earlier feedback, or feedback without option ids, the empty array leaves every
        // box unchecked.
        int[] feedback = new int[0];
        if(currentNot.getNotificationFeedback() != null) {
            feedback = currentNot.getNotificationFeedback().getOptionIds();
            // Existing feedback marks the response area as disabled. The check boxes themselves
            // are not disabled here.
            ll.setEnabled(false);

            if(feedback == null) {
                feedback = new int[0];
            }
        }

        for(NotificationOption o : options) {
            inflater.inflate(R.layout.multiplechoicealternative, ll);
            // The same id-swap pattern as renderChoiceAction. The newly inflated box is the only
            // child still carrying the layout id.
            CheckBox cb = (CheckBox) ll.findViewById(R.id.cbMultipleChoiceActionAlternative);
            cb.setText("  " + o.getText());

            int id = o.getId();
            cb.setId(id);
            // A box is pre-checked when its option id appears in the stored feedback. For example,
            // feedback {3, 8} checks options 3 and 8 only.
            if(arrayContains(feedback, id))
            {
                cb.setChecked(true);
            }
        }
    }

    /**
     * Linear search that returns true on the first match and false for an empty array.
     */
    private boolean arrayContains(int[] feedback, int id)
    {
        for(int i : feedback) {
            if(i == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shared UI-thread runnable for any post or revoke whose gateway call reports no internet
     * access. It closes the progress dialog and shows a toast.
     */
    private Runnable noInternetPostFeedbackOnThread = new Runnable()
    {
        public void run()
        {
            dismissProgressDialog();
            Toast t = Toast.makeText(getApplicationContext(), LatestUpdatesDetailActivity.this.getResources().getString(R.string.latestInternetRequired), Toast.LENGTH_SHORT);
            t.show();
        }
    };

    private void dismissProgressDialog() {
        // The null check covers the case where no post or revoke has started yet. The isShowing
        // check avoids dismissing twice.
        if(_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any open progress dialog before the activity goes away, so its window does not
        // outlive the activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Exactly one of the optional arguments is used: the text for text types, or the option ids
     * for choice types. Any other type shows the progress dialog but starts no thread.
     */
    private void postFeedback(View contentView, Notification currentNot, String feedbackType, String optionalFeedbackText, Integer[] optionalFeedbackChoices) {
        // Shown on the UI thread before the worker starts. Every outcome path of the worker
        // dismisses it.
        _progressDialog = ProgressDialog.show(LatestUpdatesDetailActivity.this, null, LatestUpdatesDetailActivity.this.getResources().getString(R.string.latestPostingFeedback), true);

        // Text feedback
        if(feedbackType.equalsIgnoreCase("TextAction") || feedbackType.equalsIgnoreCase("TextMultipleAnswersOption")) {
            FeedbackRunnable runnable = new FeedbackRunnable() {
                public void run() {
                    boolean internetAccess = true;

                    try {
                    	// TextMultipleAnswersOption answers are posted with persist false. Such a
                    	// page can be answered again and again, while other text answers are
                    	// stored and can then only be revoked.
                    	boolean persist = !feedbackType.equalsIgnoreCase("TextMultipleAnswersOption");
                        internetAccess = ng.postTextFeedback(_notification.getId(), optionalFeedbackText, persist);

                        if(internetAccess) {
                        	FeedbackRunnable success = new FeedbackRunnable() {
                                public void run() {
                                	dismissProgressDialog();

                                    // Non-persisted answers clear the box for the next entry.
                                    // Persisted ones keep the text and switch the page to revoke.
                                    if(!persist) {
                                        setTextActionClearedEnabled(_contentView);
                                    }
                                    if(persist) switchToRevokeButton(_contentView);
                                    showSuccessDialog();
                                }
                            };

                            success.setContentView(_contentView);
                            success.setNotification(_notification);

                            LatestUpdatesDetailActivity.this.runOnUiThread(success);
                        } else {
                            LatestUpdatesDetailActivity.this.runOnUiThread(noInternetPostFeedbackOnThread);
                        }
                    }
                    catch (final MeetupException e) {
                        // Gateway failures are reported on the UI thread with the exception
                        // message, after the progress dialog is closed.
                        LatestUpdatesDetailActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                dismissProgressDialog();
                                AlertDialog alertDialog = new AlertDialog.Builder(LatestUpdatesDetailActivity.this).create();
                                alertDialog.setTitle(LatestUpdatesDetailActivity.this.getResources().getString(R.string.errorAlertTitle));
                                alertDialog.setMessage(e.getMessage());
                                alertDialog.show();
                            }
                        });
                    }
                }
            };

            runnable.setContentView(contentView);
            runnable.setNotification(currentNot);
            Thread t = new Thread(null, runnable, "PostTextFeedbackThread");
            t.start();
        }
        // Choice/Multiple choice feedback
        else if(feedbackType.equalsIgnoreCase("MultipleChoiceAction") || feedbackType.equalsIgnoreCase("ChoiceAction")) {
            FeedbackRunnable runnable = new FeedbackRunnable() {
                public void run() {
                    boolean internetAccess = true;

                    try {
                        // Both choice types post an array of option ids. Single choice always
                        // sends exactly one.
                        internetAccess = ng.postOptionFeedback(_notification.getId(), optionalFeedbackChoices);

                        if(internetAccess) {
                            FeedbackRunnable success = new FeedbackRunnable() {
                                public void run() {
                                    dismissProgressDialog();
                                    // A posted choice leaves the page answered, so only revoke is
                                    // offered afterwards.
                                    switchToRevokeButton(_contentView);
                                    showSuccessDialog();
                                }
                            };

                            success.setContentView(_contentView);
                            success.setNotification(_notification);

                            LatestUpdatesDetailActivity.this.runOnUiThread(success);
                        } else {
                            LatestUpdatesDetailActivity.this.runOnUiThread(noInternetPostFeedbackOnThread);
                        }
                    }
                    catch (final MeetupException e) {
                        LatestUpdatesDetailActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                dismissProgressDialog();
                                AlertDialog alertDialog = new AlertDialog.Builder(LatestUpdatesDetailActivity.this).create();
                                alertDialog.setTitle(LatestUpdatesDetailActivity.this.getResources().getString(R.string.errorAlertTitle));
                                alertDialog.setMessage(e.getMessage());
                                alertDialog.show();
                            }
                        });
                    }
                }
            };

            runnable.setContentView(contentView);
            runnable.setNotification(currentNot);
            // Separate thread name from the text path; the flow is otherwise the same: worker
            // call, then a UI runnable on success, no internet or error.
            Thread t = new Thread(null, runnable, "PostOptionsFeedbackThread");
            t.start();
        }
    }

    /**
     * Confirmation shown after any successful post. Its OK button only closes it.
     */
    private void showSuccessDialog() {
        new AlertDialog.Builder(LatestUpdatesDetailActivity.this)
                .setTitle(R.string.dialog_success_post_title)
                .setMessage(R.string.dialog_success_post_message)
                .setPositiveButton(R.string.dialog_success_post_ok, null)
                .show();
    }

    /**
     * Runnable that carries a page view and its notification from the UI thread into a worker and
     * back. The setters must be called before the runnable is started or posted, because run
     * bodies read the fields directly.
     */
    class FeedbackRunnable implements Runnable {
        protected View _contentView;
        protected Notification _notification;

        public void setNotification(Notification not) {
            _notification = not;
        }

        protected Notification getNotification() {
            return _notification;
        }

        public void setContentView(View contentView) {
            _contentView = contentView;
        }

        protected View getContentView() {
            return _contentView;
        }
        /**
         * Empty default. Each use overrides run with the worker or UI work.
         */
        public void run() { }
    }
}
