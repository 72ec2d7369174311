/*
 * Shows a searchable, alphabetically indexed list of participants for the active application
 * instance, with a button to add or edit the user's own participant record. Participants and the
 * user's own participant info are each loaded on a ZalroTecBackground thread. The results reach
 * the UI thread through runOnUiThread, which refills the shared list, updates the adapter and
 * button label, and dismisses the matching progress dialog. A swipe, a successful create/edit
 * result or an elapsed refresh interval on resume calls silentRefresh, which asks both gateways
 * for a notified refresh with this activity as the listener. NotifyCallback then reloads when an
 * update is reported and stops the spinner and dialogs. Typing in the search box runs the
 * adapter's filter, which swaps the rows shown and rebuilds the section index.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.MyParticipantInfo;
import com.zalrotec.meetup.entity.Participant;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.MyParticipantInfoGateway;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.gateway.ParticipantGateway;
import com.zalrotec.meetup.uiwidgets.MultiSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ParticipantActivity extends BaseListActivity implements INotifiableActivity<Participant>{
    AlphabeticalAdapter _adapter = null;
    private EditText filterText = null;
    /**
     * The one list object that backs the adapter as its originalData; reloads clear and refill it
     * in place on the UI thread, so the adapter never needs a new reference.
     */
    private ArrayList<Participant> _participants = null;
    Runnable _viewParticipants = null;

    TextView _tvInstanceName;
    private ApplicationInstanceGateway _ag;

    private Button buttonAddMeAsAParticipant;
    private ListView _listView;
    private ProgressDialog progressDialogMyParticipantInfo;
    private MyParticipantInfo myParticipantInfo;
    private Runnable myParticipantInfoRunnable;

    /**
     * Static, so it is shared by every instance of this activity. onCreate sets it so that the
     * onResume directly after creation skips the reload checks, since onCreate has already started
     * a full load; that onResume then clears it.
     */
    static Boolean _created = false;
    private MultiSwipeRefreshLayout multiSwipeRefreshLayout;
    ProgressDialog _progressDialog;
    /**
     * Request code for the create/edit screen. List row clicks use the row position as their
     * request code, and onActivityResult acts only on this one.
     */
    private static final int REQUEST_CODE_PARTICIPANT_CREATE_EDIT = 7234;

    /**
     * Active instance id at the last full load; onResume compares it with Settings to detect a
     * switch of instance.
     */
    int _lastLoadedInstanceId;

    /**
     * Posted after the list refill, so it runs after it in the UI queue. The section index is
     * rebuilt before notifying so the fast-scroll sections match the new rows.
     */
    private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            _progressDialog.dismiss();
            _adapter.updateSections();
            _adapter.notifyDataSetChanged();
        }
    };

    /**
     * A non-null info with a non-zero id counts as an existing record, so the button offers
     * editing; null or id 0 means none exists yet. It is posted even when loading failed, so the
     * dialog still closes.
     */
    private Runnable returnMyParticipantInfo = new Runnable(){
        @Override
        public void run() {
            if (myParticipantInfo != null && myParticipantInfo.getId() != 0) {
                buttonAddMeAsAParticipant.setText(R.string.participantEditMyInformation);
            }
            else {
                buttonAddMeAsAParticipant.setText(R.string.participantAddMeAsAParticipant);
            }
            progressDialogMyParticipantInfo.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        // Set first so the onResume that follows this creation takes the branch that only clears
        // the flag.
        _created = true;
        _lastLoadedInstanceId = Settings.GetActiveInstanceId(getApplicationContext());
        super.onCreate(icicle);
	        setContentView(R.layout.participant);

        _tvInstanceName = (TextView)findViewById(R.id.tvInstanceName);
        if(!Settings.getIsMultiApp(getApplicationContext())){
            _tvInstanceName.setVisibility(View.GONE);
        }

        filterText = (EditText)findViewById(R.id.participant_search_box);
        filterText.addTextChangedListener(filterTextWatcher);

        // The adapter keeps this same object as both its full and its shown data, so later refills
        // update the list without creating a new adapter.
        _participants = new ArrayList<Participant>();
        _adapter = new AlphabeticalAdapter(this, R.layout.participantrow, _participants);
        _ag = new ApplicationInstanceGateway(getApplicationContext());
        setListAdapter(_adapter);

        _viewParticipants = new Runnable(){
            @Override
            public void run() {
                getParticipants();
            }
        };
        myParticipantInfoRunnable = new Runnable() {
            @Override
            public void run() {
                getMyParticipantInfo();
            }
        };

        multiSwipeRefreshLayout = (MultiSwipeRefreshLayout) findViewById(R.id.multiSwipeRefreshLayout);
        multiSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh, android.R.color.white, android.R.color.white, android.R.color.white);
        multiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
        multiSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(ParticipantActivity.this, R.string.participantLoadingParticipants, Toast.LENGTH_SHORT).show();
                Toast.makeText(ParticipantActivity.this, R.string.participantLoadingMyParticipantInfo, Toast.LENGTH_SHORT).show();
                // The swipe spinner keeps turning until NotifyCallback receives the
                // "getMyParticipantInfo" report.
                silentRefresh();
            }
        });

        _listView = getListView();

        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                 Intent _intentOpenDetails = new Intent(view.getContext(), ParticipantDetailActivity.class);
                 // The adapter's getItemId returns the id of the participant at this row of the
                 // currently filtered data, so this is a participant id narrowed to int, not a
                 // position.
                 int participantId = (int)adapterView.getItemIdAtPosition(position);
                 _intentOpenDetails.putExtra("ParticipantId", participantId);

                 // The row position serves as the request code; onActivityResult ignores every
                 // code except the create/edit one.
                 startActivityForResult(_intentOpenDetails, position);
             }
        });

        buttonAddMeAsAParticipant = (Button)findViewById(R.id.participant_addMeAsAParticipant);
        buttonAddMeAsAParticipant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ParticipantActivity.this, ParticipantCreateEditActivity.class);
                // Before my info has loaded, or while it is still null after a failed load, the id
                // extra is left out.
                if (myParticipantInfo != null) {
                    intent.putExtra("myParticipantInfoId", myParticipantInfo.getId());
                }
                startActivityForResult(intent, REQUEST_CODE_PARTICIPANT_CREATE_EDIT);
            }
        });

        // Initial full load, with a blocking progress dialog for each of the two loads.
        refreshInformation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume so the instance name and the button's visibility follow the active
        // instance's settings.
        ApplicationInstance instance = _ag.getApplicationInstanceData(false);
        _tvInstanceName.setText(instance.getName());
        if(instance.isEnableUserEditedParticipant()){
            buttonAddMeAsAParticipant.setVisibility(View.VISIBLE);
        }
        else{
            buttonAddMeAsAParticipant.setVisibility(View.GONE);
        }

        // After the first resume, a changed active instance triggers a full reload of both lists
        // without dialogs. The new id is stored first so the next resume does not reload again.
        if(!_created && _lastLoadedInstanceId != Settings.GetActiveInstanceId(getApplicationContext())){
            _lastLoadedInstanceId = Settings.GetActiveInstanceId(getApplicationContext());
            new Thread(null, _viewParticipants, "ZalroTecBackground").start();
            new Thread(null, myParticipantInfoRunnable, "ZalroTecBackground").start();
        }
        else if(!_created){
            Date resumeDate = new Date();
            // Whole minutes since the last participant list refresh, truncated by integer
            // division: a gap of 90 seconds gives 1. A refresh starts only when this strictly
            // exceeds the interval, and the timestamp is updated before it starts.
            long minutesPassed = (resumeDate.getTime() - Settings.getLastRefreshTime("ParticipantList",getApplicationContext()).getTime()) / (60 * 1000);
            if(minutesPassed > Settings.getRefreshInterval()){
                Settings.updateRefreshTime("ParticipantList",getApplicationContext());
                silentRefresh();
            }

        }
        else{
            // This is the resume right after onCreate, which already loaded, so only the flag is
            // reset.
            _created = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PARTICIPANT_CREATE_EDIT:
                // After a successful save the label switches to edit at once, and both dialogs
                // stay up while silentRefresh runs.
                if (RESULT_OK == resultCode) {
                    buttonAddMeAsAParticipant.setText(R.string.participantEditMyInformation);
                    _progressDialog = ProgressDialog.show(ParticipantActivity.this, null, getResources().getString(R.string.participantLoadingParticipants), true);
                    progressDialogMyParticipantInfo = ProgressDialog.show(this, null, getString(R.string.participantLoadingMyParticipantInfo), true);
                    silentRefresh();
                }
                break;
        }
    }

    public void refreshInformation(){
        // With no connectivity only a toast is shown; both loads still start.
        if (!NetworkUtil.hasNetworkConnectivity(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.refreshNoInternet), Toast.LENGTH_SHORT).show();
        }
        // Each thread starts before its dialog is shown. Here, called from onCreate on the UI
        // thread, the dismiss a thread posts through runOnUiThread cannot run until this method
        // returns, so the dialog field is assigned by then.
        Thread thread_participant = new Thread(null, _viewParticipants, "ZalroTecBackground");
        thread_participant.start();
        _progressDialog = ProgressDialog.show(ParticipantActivity.this, null, getResources().getString(R.string.participantLoadingParticipants), true);

        Thread thread_myParticipantInfo = new Thread(null, myParticipantInfoRunnable, "ZalroTecBackground");
        thread_myParticipantInfo.start();
        progressDialogMyParticipantInfo = ProgressDialog.show(this, null, getString(R.string.participantLoadingMyParticipantInfo), true);
    }

    private void getParticipants(){
        ParticipantGateway pg = new ParticipantGateway(getApplicationContext());
        final ArrayList<Participant> loaded = new ArrayList<Participant>();
        try{
            // Runs on a background thread and fills a new list. The list object that backs the
            // adapter is refilled from it on the UI thread. If loading throws, it ends up empty.
            loaded.addAll(pg.getParticipantsFromDb());
        } catch(final MeetupException mex){
            // The alert is posted before the refill, so after a failure the list is emptied once
            // the alert is up.
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(ParticipantActivity.this).create();
                    alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
                    alertDialog.setMessage(mex.getMessage());
                    alertDialog.show();
                }
            });
        }
        // The shared list changes only on the UI thread, and this refill is queued ahead of
        // returnRes.
        runOnUiThread(new Runnable() {
            public void run() {
                _participants.clear();
                _participants.addAll(loaded);
            }
        });
        runOnUiThread(returnRes);
    }

    private void getMyParticipantInfo() {
        MyParticipantInfoGateway myParticipantInfoGateway = new MyParticipantInfoGateway(getApplicationContext());
        try {
            // On failure the field keeps its previous value, and the button label posted below
            // reflects that older value.
            myParticipantInfo = myParticipantInfoGateway.getMyParticipantInfoFromDb();
        } catch (final MeetupException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(ParticipantActivity.this).create();
                    alertDialog.setTitle(R.string.errorAlertTitle);
                    alertDialog.setMessage(e.getMessage());
                    alertDialog.show();
                }
            });
        }
        runOnUiThread(returnMyParticipantInfo);
    }

    /**
     * ArrayAdapter over the shared list that serves rows from filteredData. getCount, getItemId
     * and getView all read it. filteredData starts as the same object as originalData and becomes
     * a separate list only while a non-empty search is active. It also acts as the SectionIndexer
     * over the first letters of the shown names.
     */
    private class AlphabeticalAdapter extends ArrayAdapter<Participant> implements SectionIndexer {
        private ArrayList<Participant> originalData = null;
        private ArrayList<Participant> filteredData = null;
        private LayoutInflater inflater = null;
        private Filter filter = null;
        private HashMap<String, Integer> alphaIndexer;
        private String[] sections;
        private ImageLoader _imageLoader;
        
        /**
         * Holds a row's views in the row's tag so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            public TextView tvName;
            public TextView tvCompany;
            public ImageView ivImage;
        }

        public AlphabeticalAdapter(Context context, int textViewResourceId, ArrayList<Participant> objects) {
            super(context, textViewResourceId, objects);
            originalData = objects;
            filteredData = objects;
            // Built here from the still empty list, so getSections returns an empty array rather
            // than null before the first load.
            updateSections();
            inflater = LayoutInflater.from(context);
            _imageLoader= new ImageLoader(getApplicationContext());
        }

        @Override
        public int getCount() {
            return filteredData.size();
        }

        @Override
        public long getItemId(int position) {
            return filteredData.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.participantrow, null);
                vh = new ViewHolder();
                vh.ivImage = (ImageView) convertView.findViewById(R.id.rowParticipantImage);
                vh.tvName = (TextView) convertView.findViewById(R.id.rowParticipantName);
                vh.tvCompany = (TextView) convertView.findViewById(R.id.rowParticipantCompany);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            Participant p = filteredData.get(position);

            if (p != null) {
                vh.tvName.setText(p.getName());
                vh.tvCompany.setText(p.getCompany());
                // An empty URL shows the transparent placeholder and clears the frame background,
                // so a recycled row drops a previous participant's frame. Any other value, null
                // included, is set as the view's tag and passed to ImageLoader with the frame
                // background.
                if(!"".equals(p.getPhotoUrl())){
                    vh.ivImage.setTag(p.getPhotoUrl());
                    _imageLoader.DisplayImage(p.getPhotoUrl(), null, vh.ivImage);
                    vh.ivImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.imageframe));
                }
                else{
                    vh.ivImage.setImageDrawable(getResources().getDrawable(R.drawable.trans4040));
                    vh.ivImage.setBackgroundDrawable(null);
                }
            }
            return convertView;
        }

        /**
         * Maps each uppercased first character to the first index in filteredData that has it,
         * then sorts those characters into sections. For example, names Bob, anna, Alex give B→0
         * and A→1, with sections [A, B].
         */
        public void updateSections() {
            alphaIndexer = new HashMap<String, Integer>();
            for(int i=0;i<filteredData.size();i++){
                String name = filteredData.get(i).getName();

                if(name.length()>=1){
                    // Uppercasing puts "anna" and "Alex" in the same section "A".
                    String section = name.substring(0, 1).toUpperCase();

                    if(!alphaIndexer.containsKey(section)){
                        // We have encountered a new name beginning with that character.
                        alphaIndexer.put(section, i);
                    }
                }
            }
            Set<String> sectionLetters = alphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
            // Sorted by String natural order, that is, by character code.
            Collections.sort(sectionList);

            sections = new String[sectionList.size()];
            for(int j=0;j<sectionList.size();j++) {
                sections[j] = sectionList.get(j);
            }
        }

        @Override
        public int getPositionForSection(int section) {
            // A section past the end falls back to position 0. With the example above, section 0
            // (A) gives 1 and section 1 (B) gives 0.
            return (section > sections.length - 1) ? 0 :  alphaIndexer.get(sections[section]);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 1;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public Filter getFilter() {
            // Created once and reused for every keystroke.
            if (filter == null) {
                filter = new ParticipantFilter();
            }
            return filter;
        }

        private class ParticipantFilter extends Filter{

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread. The constraint is lowercased here and each
                // field is lowercased in contains, so the match is a case-insensitive substring
                // search.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                // An empty search returns the originalData object itself, so filteredData again
                // points at the list that reloads refill.
                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<Participant> filteredItems = new ArrayList<Participant>();
                    int size = originalData.size();
                    for (int i = 0; i < size; i++) {
                        Participant p = originalData.get(i);
                        // A participant is kept if any field matches; for example, "ann" keeps one
                        // whose first name is Joanna.
                        if (includeToSearchResults(p, constraint)) {
                            filteredItems.add(p);
                        }
                    }
                    result.count = filteredItems.size();
                    result.values = filteredItems;
                } else {
                    synchronized( this ){
                        result.values = originalData;
                        result.count = originalData.size();
                    }
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread with the list built by performFiltering, either a new
                // match list or originalData.
                filteredData = (ArrayList<Participant>) results.values;
                updateSections();

                // An empty result invalidates the data set, and any other result signals a plain
                // change.
                if(results.count==0){
                    _adapter.notifyDataSetInvalidated();
                }
                else{
                    _adapter.notifyDataSetChanged();
                }
            }

            /**
             * Checks first name, last name, title, company, then each interest, returning at the
             * first match.
             */
            private boolean includeToSearchResults(Participant participant, CharSequence constraint) {
                String firstName = participant.getFirstName();
                if (contains(firstName, constraint)) return true;
                String lastName = participant.getLastName();
                if (contains(lastName, constraint)) return true;
                String title = participant.getTitle();
                if (contains(title, constraint)) return true;
                String company = participant.getCompany();
                if (contains(company, constraint)) return true;

                List<String> interests = participant.getInterests();
                // A null or empty interests list adds no matches.
                if (interests != null && !interests.isEmpty()) {
                    for (String interest : interests) {
                        if (contains(interest, constraint)) {
                            return true;
                        }
                    }
                }

                return false;
            }

            private boolean contains(String string, CharSequence constraint) {
                // A null or empty field never matches.
                return !TextUtils.isEmpty(string) && string.toLowerCase().contains(constraint);
            }
        }
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every text change, including clearing the box, runs the filter again.
            _adapter.getFilter().filter(s); 
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher so the box no longer drives this adapter's filter.
        filterText.removeTextChangedListener(filterTextWatcher);
    }

    @Override
    public void NotifyCallback(String logType, boolean isNoUpdateAvailable) {
        // logType tells which gateway is reporting, and isNoUpdateAvailable tells whether anything
        // changed.
        if("getParticipants".equals(logType)) {
            if(!isNoUpdateAvailable){
                // The reload runs on the calling thread, and getParticipants posts its UI work
                // itself.
                getParticipants();
            }
        } else if ("getMyParticipantInfo".equals(logType)) {
            if (!isNoUpdateAvailable) {
                getMyParticipantInfo();
            }
            // The loading dialogs shown after a save close here too, since without updates
            // neither reload runs.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Only this branch stops the swipe spinner, so it keeps turning until the
                    // my-info refresh reports, whatever the participants refresh reported.
                    multiSwipeRefreshLayout.setRefreshing(false);
                    _progressDialog.dismiss();
                    progressDialogMyParticipantInfo.dismiss();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back brings StartActivity to the front through REORDER_TO_FRONT instead of the
            // default back handling.
            final Intent startIntent = new Intent(this, StartActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(startIntent);

            // Returning true consumes the key, so super never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Calls setData before run, because run hands _activity to both gateways as the listener.
     */
    class MyNotifiedRefreshRunnable implements Runnable {
        private INotifiableActivity<Participant> _activity;

        public void setData(INotifiableActivity<Participant> activity) {
            _activity = activity;
        }

        @Override
        public void run() {
            // Participants are refreshed first, then my info, one after the other on the same
            // background thread.
            ParticipantGateway pg = new ParticipantGateway(getApplicationContext());
            pg.notifiedRefresh(_activity);

            MyParticipantInfoGateway myParticipantInfoGateway = new MyParticipantInfoGateway(getApplicationContext());
            myParticipantInfoGateway.notifiedRefresh(_activity);
        }
    }

    /**
     * Shows no dialog itself; callers that want one, such as onActivityResult, show it before
     * calling.
     */
    private void silentRefresh(){
        MyNotifiedRefreshRunnable notifiedrefresh = new MyNotifiedRefreshRunnable();
        notifiedrefresh.setData(this);

        Thread t = new Thread(null,notifiedrefresh,"ZalroTecBackground");
        t.start();
    }
}
