/*
 * Shows an event's programs as a list grouped into dated sections, where programs that belong to a
 * track collapse into one header row that can be opened. onCreate wires the listeners and calls
 * refreshPrograms, which starts a background thread that loads programs and track information from
 * ProgramGateway and then posts returnRes to the UI thread. returnRes filters by the open track
 * and the "My" selection, builds one ProgramAdapter per day inside the MergeAdapter, records the
 * visible program ids for the detail screen, and scrolls to the first upcoming entry. _trackStack
 * holds the open track: clicking a track row pushes onto it and the back key pops it. A swipe or a
 * stale resume starts a silent gateway refresh, and NotifyCallback either stops the spinner or
 * restarts the activity.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.MergeAdapter;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.Program;
import com.zalrotec.meetup.entity.TrackInformation;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.gateway.ProgramGateway;
import com.zalrotec.meetup.uiwidgets.MultiSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

public class ProgramActivity extends BaseListActivity implements INotifiableActivity<Program> {
	
    /**
     * Set in onCreate and reset by the first onResume, so the resume right after creation skips
     * the reload checks; being static, it is shared by every instance of this activity.
     */
    static Boolean _created = false;
    
    /**
     * Names of the tracks drilled into; the top entry filters the list, and an empty stack means
     * the root view with one header row per track.
     */
    private Stack<String> _trackStack = new Stack<String>();
    
    ArrayList<Program> _programs;                       // Program summaries loaded from the database
    ArrayList<TrackInformation> _trackInfos;            // List of all available track information
    /**
     * Holds only real program ids, never track rows, in the sorted display order built by
     * returnRes.
     */
    int[] _programIds;                                  // List of all shown program ids.
                                                        // It is being used to navigate between program details and programs
    TextView _trackName;                                // The Track name textview
    ListView _listView;                                 // The program ListView
    Runnable _viewProgramSummaries;                     // Runnable function for getting program summaries in a working thread
    ProgressDialog _progressDialog;                     // Progress dialog instance
    /**
     * Reused by getDateKey on the UI thread to find the weekday of each start time.
     */
    Calendar _cal;
    
    // Each adapter should be listed in the MergeAdapter
    MergeAdapter adapter = new MergeAdapter();          // MergeAdapter with programs grouped by date
    /**
     * Maps each date key from getDateKey to the adapter for that day; returnRes fills it and
     * clearList empties it.
     */
    private HashMap<String, ProgramAdapter> _adapterMap = new HashMap<String, ProgramAdapter>();
    
    // Application gateway used for getting application data
    private ApplicationInstanceGateway _ag;
    
    // Id of the last initialized app instance
    int _lastLoadedInstanceId;
    
    private TextView _tvInstanceName;
    private RadioGroup radioGroupAllOrMy;
    
    /**
     * Read once in onCreate from the instance data; controls the All/My radio group and the
     * per-row toggle image.
     */
    private boolean isEnableMyProgram;
    /**
     * Set by the radio group; when true, returnRes keeps only programs that Settings marks as
     * added.
     */
    private boolean isMyProgram;
    
    private MultiSwipeRefreshLayout multiSwipeRefreshLayout;
    
    // Get section header (date and day)
    protected View getHeaderView(String caption) {
    	RelativeLayout result=(RelativeLayout)getLayoutInflater().inflate(R.layout.theader,null);
    	
    	int separatorIndex = caption.indexOf("|");
    	
    	TextView tvDay = (TextView)result.findViewById(R.id.tvDay);
    	TextView tvDate = (TextView)result.findViewById(R.id.tvDate);
    	
    	if (tvDay != null) {
    		tvDay.setText(caption.substring(0, separatorIndex));
    	}
    	
    	if (tvDate != null) {
    		tvDate.setText(caption.substring(separatorIndex + 1, caption.length()));
    	}
    	
	    return(result);
    }
    
    @Override
    public void onCreate(Bundle icicle) {
    	
    	// Remembered so onResume can tell when the user has switched to another instance and a
    	// reload is needed.
    	_lastLoadedInstanceId = Settings.GetActiveInstanceId(this.getApplicationContext());
    	
        _created = true;
        super.onCreate(icicle);
        
        setContentView(R.layout.program);
        _programs = new ArrayList<Program>();
        
        _cal = Calendar.getInstance();
        
        _listView = getListView();
        _trackName = (TextView) findViewById(R.id.tvtrackName);
        
        // listen item click
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	
                // Rows with id -1 are synthetic track entries built by returnRes; all other rows
                // are real programs.
                Program prog = (Program) adapterView.getItemAtPosition(position);
                
                // If the clicked element was a track header, then set track name to the textview
                if (prog.getId() == -1) {
                	
                	// With a track on the stack, returnRes keeps only programs whose track equals
                	// this title.
                	_trackStack.push(prog.getTitle());
                	
                	clearList();
                	
                	// Rebuilds from the already loaded _programs without going to the gateway;
                	// called from the UI thread, so it runs at once.
                	runOnUiThread(returnRes);
                	
                	_trackName.setVisibility(View.VISIBLE);
                	_trackName.setText(prog.getTitle());
                	
                	if (isEnableMyProgram) {
                		// The filter is hidden inside a track view and shown again when onKeyDown
                		// leaves it.
                		radioGroupAllOrMy.setVisibility(View.GONE);
                	}
                	                	
                } else {
                    // Start a new intent to show program detail
                    Intent intentOpenProgram = new Intent(view.getContext(), ProgramDetailActivity.class);
                    
                    // Send program id as an extra parameter
                    intentOpenProgram.putExtra("ProgramId", prog.getId());
                    // Send ids for next and previous calculation
                    intentOpenProgram.putExtra("ProgramIds", _programIds);
                    // The request code 63478 is matched in onActivityResult.
                    startActivityForResult(intentOpenProgram, 63478);
                }
            }
        });
        
        _ag = new ApplicationInstanceGateway(this.getApplicationContext());
        
        // Instance data is read here and again on every resume, but this flag is fixed for the
        // life of the activity.
        isEnableMyProgram = _ag.getApplicationInstanceData(false).enableMyProgram;
        
        _tvInstanceName = (TextView)findViewById(R.id.tvInstanceName);
        
        if (!Settings.getIsMultiApp(this.getApplicationContext())) {
        	_tvInstanceName.setVisibility(View.GONE);
        }
        
        if (isEnableMyProgram) {
        	
        	radioGroupAllOrMy = (RadioGroup)findViewById(R.id.radioGroupAllOrMy);
        	
        	// Default: All
        	radioGroupAllOrMy.check(R.id.segmentedControlButtonAll);
        	       	        	
        	radioGroupAllOrMy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.segmentedControlButtonAll:
						isMyProgram = false;						
						break;
					case R.id.segmentedControlButtonMy:
						isMyProgram = true;
						break;
					default:
						break;
					}
					
					// Clear first, since returnRes only appends to the map and the merge adapter;
					// then rebuild from the cached programs with the new filter.
					clearList();
               	
					runOnUiThread(returnRes);
				}
			});
        	                	 	               	                        	                	 	
        	radioGroupAllOrMy.setVisibility(RadioGroup.VISIBLE);
        }
        
        multiSwipeRefreshLayout = (MultiSwipeRefreshLayout)findViewById(R.id.multiSwipeRefreshLayout);
        multiSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh, android.R.color.white,
        												android.R.color.white, android.R.color.white);
        
        // Both the list and its empty view start the swipe, so a refresh is possible even with no
        // programs.
        multiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
        
        multiSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				Toast.makeText(ProgramActivity.this, R.string.programRetrievingProgram, Toast.LENGTH_SHORT).show();
				// No progress dialog here: NotifyCallback ends the spinner when there are no
				// updates, or restarts the activity when there are.
				silentRefresh();
			}
		});
        
        // Create a new runnable for getting all program summaries
        _viewProgramSummaries = new Runnable() {
        	
            public void run() {
                // Runs on the worker thread started by refreshPrograms.
                getProgramSummaries();
            }
        };
        
        refreshPrograms();
    }
    
    /**
     * Must run before each returnRes, since returnRes adds sections to _adapterMap and the merge
     * adapter without removing old ones.
     */
    private void clearList() {
    	
    	// Clear the data that currently placed in the ListView
    	// Iterate over all track adapters and clear all program adapters
    	Set<String> keys = _adapterMap.keySet();
    	for(String k: keys) {
    		_adapterMap.get(k).clear();
    	}
    	
    	_adapterMap.clear();
    	
        adapter.clear();
    }
    
    public void refreshPrograms() {
    	
    	// The missing network only triggers a warning; the load still goes ahead, since it reads
    	// from the database.
    	if(!NetworkUtil.hasNetworkConnectivity(this.getApplicationContext())){
    		Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.refreshNoInternet), Toast.LENGTH_SHORT).show();
    	}
    	
    	clearList();
    	
        Thread thread =  new Thread(null, _viewProgramSummaries, "ZalroTecBackground");
        thread.start();

        // The dialog stays up until returnRes, posted at the end of getProgramSummaries, dismisses
        // it.
        _progressDialog = ProgressDialog.show(ProgramActivity.this, null, this.getResources().getString(R.string.programRetrievingProgram), true); 
    }
    
    // Returns track info by his name
    private TrackInformation findTrackInfo(String name) {
        // Linear, case-insensitive match on the track name; returns null when no track information
        // has that name.
        for (TrackInformation ti : _trackInfos) {
            if (ti.getName().equalsIgnoreCase(name)) return ti;
        }
        return null;        
    }
   
    /**
     * setData must be called before run, so the gateway has the activity to report back to through
     * NotifyCallback.
     */
    class MyNotifiedRefreshRunnable implements Runnable {
    	
    	private INotifiableActivity<Program> _activity;
    	
    	public void setData(INotifiableActivity<Program> activity) {
    		_activity = activity;
    	}
    	
    	@Override
    	public void run() {
    		ProgramGateway pg = ProgramGateway.getInstance(ProgramActivity.this.getApplicationContext());
    		pg.notifiedRefresh(_activity);
    	}
    }
    
    
    // Helper class for making track data
    private class TrackData {
        public Date StartTime;
        public String Name;
        public String IconUrl;
        
        @Override
        public int hashCode() {
            return Name.toLowerCase().hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            TrackData t1 = (TrackData)obj;
            return Name.equalsIgnoreCase(t1.Name);
        }
    }
    
    // Key format day|dd MMM yyyy, used to group programs by date
    private String getDateKey(Date d) {
    	SimpleDateFormat dateFormatddMMMyyyy = new SimpleDateFormat("dd MMM yyyy");
    	dateFormatddMMMyyyy.setTimeZone(TimeZone.getTimeZone("UTC"));
    	_cal.setTime(d);
    	_cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    	int weekday = _cal.get(Calendar.DAY_OF_WEEK);
    	String day = DateUtil.GetDayOfWeek(weekday, this.getApplicationContext());
    	String date = dateFormatddMMMyyyy.format(d);
        
        return  day + "|" + date;
    }
    
    // Loads program summaries and track informations from the database
    private void getProgramSummaries() {
        
        try{
            ProgramGateway pg = ProgramGateway.getInstance(this.getApplicationContext());
            _programs = pg.getProgramsFromDb();
            
            // Retrieve all track informations
            _trackInfos = pg.getAllTrackInformations();
                                   
            Log.i("Retrieved program summaries: ", _programs.size() + "");
            Log.i("Retrieved track infos: ", _trackInfos.size() + "");
            
        } catch(final MeetupException e) {
        	runOnUiThread(new Runnable()
           	{
           		public void run(){
	                AlertDialog alertDialog = new AlertDialog.Builder(ProgramActivity.this).create();
	                alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
	                alertDialog.setMessage(e.getMessage());
	                alertDialog.show();
           		}
           	});
        }

        // Run on UI thread to refresh Listview because we want this code to be run in the UI thread
        runOnUiThread(returnRes);
    }
    
    private Runnable returnRes = new Runnable() {

        public void run() {      
        	
        	try {
            
	            ArrayList<String> sortedkeys = new ArrayList<String>();
	            
	            // Add track informations to program summaries
	            if (_programs != null && _programs.size() > 0) {
	                
	            	String currentTrack = null;
	            	// A null track means the root view.
	            	if (!_trackStack.isEmpty()) {
	            		currentTrack = _trackStack.peek();
	            	}
	            	
	                // Sort programs
	            	
	            	// Create root node list and track node map
	            	ArrayList<Program> currentRootPrograms = new ArrayList<Program>();
	            	HashMap<TrackData, ArrayList<Program>> dictTracks = new HashMap<TrackData, ArrayList<Program>>();
	            	
	            	for (int i = 0; i < _programs.size(); i++) {
	            		Program cProg = _programs.get(i);
	            		
	                    if(isMyProgram){
	            			if( (!Settings.isAddedToMyProgram(ProgramActivity.this, cProg.getId())) )
	            			{
	            				continue;
	            			}
	            		}
	            		
	            		// At the root, programs without a track go straight into the list; in a
	            		// track view, only programs of that track (exact, case-sensitive equals)
	            		// do, and all others are dropped.
	            		if ( (currentTrack == null && cProg.getTrack() == null)  ||
	            			 (cProg.getTrack() != null && cProg.getTrack().equals(currentTrack))) {
	            			currentRootPrograms.add(cProg);
	            		} else if (currentTrack == null) {
	            			// Create track container and add program into it
	            			TrackData t = new TrackData();
	            			t.Name = cProg.getTrack();
	            			t.StartTime = cProg.getStartTime();
	                        TrackInformation ti = findTrackInfo(t.Name);
	                        if (ti != null) {
	                        	t.IconUrl = ti.getIconUrl();
	                        }
	            			
	            			// containsKey uses TrackData's case-insensitive equality, so every
	            			// program of a track lands in one list.
	            			if (!dictTracks.containsKey(t)) {
	            				ArrayList<Program> alTrack = new ArrayList<Program>();
	            				alTrack.add(cProg);
	            				dictTracks.put(t, alTrack);
	            			} else {
	            				dictTracks.get(t).add(cProg);
	            			}
	            		}
	            	}
	            	
	            	// Move created track nodes into the root node list
	            	Set<TrackData> unsortedTracks = dictTracks.keySet();
	            	
	            	Iterator<TrackData> itr = unsortedTracks.iterator();
	            	
	            	// Each track becomes one Program with id -1, titled with the track name, timed
	            	// by its first program, with the track icon if one was found.
	            	while (itr.hasNext()) {
	            		Program p = new Program();
	            		
	            		TrackData curr = itr.next();
	            		
	            		p.setId(-1);     // -1 id will be used for track element
	            		p.setTitle(curr.Name);
	            		p.setStartTime(curr.StartTime);
	            		if (curr.IconUrl != null) {
	            			p.setMediaUrl(curr.IconUrl);
	            		}
	            		
	            		currentRootPrograms.add(p);
	            	}
	            	
	            	// Ordering comes from Program's own compareTo, so track rows sort among the
	            	// real programs.
	            	Collections.sort(currentRootPrograms);
	            	
	            	// Track rows are excluded. For example, 5 untracked programs plus 2 track rows
	            	// give 7 root entries and an id array of 5.
	            	_programIds = new int[currentRootPrograms.size() - unsortedTracks.size()];
	            	
	            	int arrIx = 0;
	            	
	            	// Iterate over currentRootPrograms and populate _adapterMap
	            	for(int y = 0; y < currentRootPrograms.size(); y++ ) {
	            		
	            		Program p = currentRootPrograms.get(y);
	            		
	                    String datekey = getDateKey(p.getStartTime());
	            		
	            		// The HashMap has no order, so sortedkeys records each date the first time
	            		// it appears; since the list is sorted, the sections follow that order.
	            		if (!_adapterMap.containsKey(datekey)) {
	            			ProgramAdapter pa = new ProgramAdapter(ProgramActivity.this.getApplicationContext(), R.layout.programrow, new ArrayList<Program>());
	            			_adapterMap.put(datekey, pa);
	                        sortedkeys.add(datekey); // Needed keys to ensure order
	            		}
	            		
	            		// Add program id to the array (except track elements)
	    				if (p.getId() != -1) {
	    					_programIds[arrIx] = p.getId();
	    					arrIx++;
	    				}
	            		
	            		ProgramAdapter pa = _adapterMap.get(datekey);
            			pa.add(p);
	            	}
	            	// Each day gets its header view followed by its adapter, in the order recorded
	            	// above.
	            	for (String s : sortedkeys) {
	            		View headerView = getHeaderView(s);
                        adapter.addView(headerView);
	            		adapter.addAdapter(_adapterMap.get(s));
	            	}
	            }
	            
	            setListAdapter(adapter);
	            _progressDialog.dismiss();
	            
            	adapter.notifyDataSetChanged();
	            
	            // Finds the first entry that starts after now. For example, with entries header,
	            // past program, future program, index becomes 2. Entries that aren't Program
	            // objects are skipped.
	            Date dateNow = new Date();
	            int index = 0;
	            int count = adapter.getCount();
	            for(int ii = 0; ii < count; ii++) {
	            	Object obj = adapter.getItem(ii);
	            	if(obj instanceof Program) {
	            		Program program = (Program)obj;
	            		if(program.getStartTime().after(dateNow)) {
	            			index = ii;
	            			break;
	            		}
	            	}
	            }
	            
	            // If index == 0 (now date > mostlatedate), point to last element of the list 
	            _listView.setSelection(index==0?adapter.getCount()-1:index);
	            
        	} catch (Exception e) {
        		System.out.println(e.getMessage());
        		_progressDialog.dismiss();
        	}
        }
    };
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
		// Dismisses the progress dialog whenever the state is saved, so it does not stay shown
		// over an activity that may be destroyed.
		_progressDialog.dismiss();	
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        ApplicationInstance instance = _ag.getApplicationInstanceData(false);
        
        _tvInstanceName.setText(instance.getName());
        
        Bundle extras = getIntent().getExtras();
        
        boolean forceRefresh = false;
        if(extras != null && extras.containsKey("forceRefresh")) {
        	forceRefresh = extras.getBoolean("forceRefresh");
        	// The extra is removed so it forces only one reload, not one on every later resume.
        	getIntent().removeExtra("forceRefresh");
        }
            
        // The resume that directly follows onCreate starts no second load, since onCreate has
        // started one.
        if(!_created && (_lastLoadedInstanceId != Settings.GetActiveInstanceId(getApplicationContext()) || forceRefresh)){
        	_lastLoadedInstanceId = Settings.GetActiveInstanceId(getApplicationContext());
        	refreshPrograms();        
        } else if(!_created) {
        	Date resumeDate = new Date();
        	// Whole minutes since the last refresh of this list. For example, 30 minutes against
        	// an interval of 15 gives a silent refresh and resets the timer.
        	long minutes = (resumeDate.getTime() - Settings.getLastRefreshTime("ProgramList", getApplicationContext()).getTime()) / (60 * 1000);
        	if(minutes > Settings.getRefreshInterval()){
		        Settings.updateRefreshTime("ProgramList", getApplicationContext());
		        // Do a refresh action with not using any current progressdialog
		        silentRefresh();
        	}
        	
        } else {
        	// From now on resumes go through the reload checks.
        	_created = false;
        }
    }

    private void silentRefresh() {
		MyNotifiedRefreshRunnable notifiedrefresh = new MyNotifiedRefreshRunnable(); 
    	notifiedrefresh.setData(this);
        Thread thread = new Thread(null, notifiedrefresh, "ZalroTecBackground");
        thread.start();
	}

    
    @Override
	public void NotifyCallback(String event, boolean noUpdates) {
		if(noUpdates){
			runOnUiThread(new Runnable()
	       	{
	       		public void run(){
	       			multiSwipeRefreshLayout.setRefreshing(false);
	       		}
	       	});
		} else {
			runOnUiThread(returnNotifyCallback);
		}
	}
    
    Runnable returnNotifyCallback = new Runnable() {

        // Finishing and starting a new instance makes onCreate load the updated data; the flag
        // skips the transition animation.
        public void run() {
        	// Refresh UI by restarting the program activity
        	Intent intentProgram = new Intent(getApplicationContext(), ProgramActivity.class);
            intentProgram.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(intentProgram);
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If current node has parent node
        	
        	if (!_trackStack.isEmpty()) {
            	// It is no more track display
            	_trackName.setVisibility(View.GONE);
            	
            	// Popping makes the next entry, or null at the root, the filter for returnRes.
            	_trackStack.pop();
            	
                // Refresh all content
            	clearList();
                runOnUiThread(returnRes);
                
                if (isEnableMyProgram) {
                	radioGroupAllOrMy.setVisibility(RadioGroup.VISIBLE);
                }
                
        	} else {
                // If current node has no parent node
                Intent startIntent = new Intent(this, StartActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(startIntent);
        	}
        	
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
    
        return handled;        
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

        switch(requestCode) { 
        case 63478 : { 
          if (RESULT_OK == resultCode) {
        	  ((MergeAdapter)_listView.getAdapter()).notifyDataSetChanged();
          }
          break; 
        } 
        } 
    }

    /**
     * One adapter per date section; items is the list handed to ArrayAdapter, so the add and clear
     * calls in returnRes and clearList change what getView reads.
     */
    private class ProgramAdapter extends ArrayAdapter<Program> {

        private ArrayList<Program> items;
        /**
         * Times are shown in UTC, the same zone getDateKey uses, so a row's time matches its
         * section date.
         */
        SimpleDateFormat dateformatHHmm = new SimpleDateFormat("HH:mm");
        private ImageLoader _imageLoader;

        public ProgramAdapter(Context context, int textViewResourceId, ArrayList<Program> items) {
                super(context, textViewResourceId, items);
                this.items = items;
                dateformatHHmm.setTimeZone(TimeZone.getTimeZone("UTC"));
                
                _imageLoader = new ImageLoader(getApplicationContext());
        }
        
        /**
         * Caches the row's views in its tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView title;
            TextView startTime;
            ImageView imageViewAddOrAddedToMyProgram;
            ImageView image;
            ImageView trackIndicator;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder vh;
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.programrow, null);
                
                vh = new ViewHolder();
                vh.title = (TextView) v.findViewById(R.id.rowProgramTitleLine);
                vh.startTime = (TextView) v.findViewById(R.id.rowProgramStartTime);
                vh.imageViewAddOrAddedToMyProgram = (ImageView) v.findViewById(R.id.imageViewAddOrAddedToMyProgram);
                vh.image = (ImageView) v.findViewById(R.id.rowProgramThumb);
                vh.trackIndicator = (ImageView) v.findViewById(R.id.rowProgramTrackIndicator);
                v.setTag(vh);
            } else {
            	vh= (ViewHolder) v.getTag();
            }
            
            final Program ps = items.get(position);
            if (ps != null) {
            	
                // The track indicator shows only on synthetic track rows, which have id -1.
                if(ps.getId() != -1) {
                    vh.trackIndicator.setVisibility(View.INVISIBLE);
                } else {
                	vh.trackIndicator.setVisibility(View.VISIBLE);
                }
                
                vh.startTime.setText(dateformatHHmm.format(ps.getStartTime()));
                // The toggle appears only for real programs when the feature is enabled; its state
                // comes from Settings each time the row is bound.
                if(isEnableMyProgram && (ps.getId() != -1) ){
                	
                	boolean wasAdded = Settings.isAddedToMyProgram(ProgramActivity.this, ps.getId());
                	
                	if(wasAdded){
                		vh.imageViewAddOrAddedToMyProgram.setSelected(true);
                	}
                	else{
                		vh.imageViewAddOrAddedToMyProgram.setSelected(false);
                	}
                	
                	// The listener is set again on every bind, so a recycled row always toggles
                	// the program it now shows; each click flips the selection and stores it in
                	// Settings.
                	vh.imageViewAddOrAddedToMyProgram.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {								
								if(v.isSelected())
								{
									v.setSelected(false);
									Settings.setAddedToMyProgram(ProgramActivity.this, ps.getId(), false);
								}
								else{									
									v.setSelected(true);
									Settings.setAddedToMyProgram(ProgramActivity.this, ps.getId(), true);
								}
						}
					});
                	
                	vh.imageViewAddOrAddedToMyProgram.setVisibility(View.VISIBLE);
                	
                }
                else{
                	vh.imageViewAddOrAddedToMyProgram.setVisibility(View.GONE);
                }
                vh.title.setText(ps.getTitle());
                if (ps.getMediaUrl() != null) {
                    // The view is tagged with the URL before ImageLoader is asked to show the
                    // image.
                    vh.image.setTag(ps.getMediaUrl());
                    _imageLoader.DisplayImage(ps.getMediaUrl(), null, vh.image);
                } else {
                    // Without a media URL the row shows the placeholder image.
                    vh.image.setImageDrawable(getResources().getDrawable(R.drawable.imageplaceholder));
                    vh.image.setVisibility(View.VISIBLE);
                }
            }
            return v;
        }
    }
    
}
