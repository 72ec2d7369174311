/*
 * Lists news feeds read from the local database and refreshes them on swipe or on resume. There
 * are two load paths. refreshInformation clears the adapter, shows a blocking progress dialog and
 * runs getNewsFeeds on a thread. silentRefresh runs NewsFeedGateway.notifiedRefresh on a thread
 * with this activity as its INotifiableActivity; NotifyCallback then reloads from the database
 * only when updates exist and stops the swipe indicator. getNewsFeeds always ends by posting
 * returnRes, which copies the loaded list into the adapter and dismisses the dialog. The static
 * _created flag lets onResume skip its refresh checks on the first resume after onCreate.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.INotifiableActivity;
import com.zalrotec.meetup.entity.NewsFeed;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.gateway.NewsFeedGateway;
import com.zalrotec.meetup.uiwidgets.MultiSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;

public class NewsFeedActivity extends BaseListActivity implements INotifiableActivity<NewsFeed> {
	
	ListView	_listView;
	/**
	 * Instance id the list was last loaded for; onResume compares it with the active id to detect
	 * a switch.
	 */
	int _lastLoadedInstanceId;
	
	private ApplicationInstanceGateway _ag;
    
	private MultiSwipeRefreshLayout multiSwipeRefreshLayout;
	
	private TextView _tvInstanceName;
	
	ArrayList<NewsFeed> _newsFeeds;
	
	ProgressDialog _progressDialog;
	
	/**
	 * Static, so it is shared by every instance of this activity; onCreate sets it and the next
	 * onResume clears it.
	 */
	static Boolean _created = false;
	
	NewsFeedAdapter			_adapter;
	
	Runnable _viewNewsFeeds;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		
		_created = true;
		// This is read before super.onCreate so the first onResume has a baseline to compare
		// against.
		_lastLoadedInstanceId = Settings.GetActiveInstanceId(getApplicationContext());
		
    	super.onCreate(icicle);
        setContentView(R.layout.newsfeed);
        
        _newsFeeds = new ArrayList<NewsFeed>();
        
        _adapter = new NewsFeedAdapter(this, R.layout.informationrow, _newsFeeds);
		setListAdapter(_adapter);
		_ag = new ApplicationInstanceGateway(getApplicationContext());
		
		_tvInstanceName = (TextView)findViewById(R.id.tvInstanceName);

		// The instance name header is visible only in multi-app mode.
		if(!Settings.getIsMultiApp(getApplicationContext())) 
			_tvInstanceName.setVisibility(View.GONE);
        
		multiSwipeRefreshLayout  = (MultiSwipeRefreshLayout)findViewById(R.id.multiSwipeRefreshLayout);
		multiSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh, android.R.color.white,android.R.color.white, android.R.color.white);
		// The refresh gesture is recognised on both the list and its empty view, so an empty list
		// can still be pulled to refresh.
		multiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
		
		multiSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				Toast.makeText(NewsFeedActivity.this, R.string.newsFeedLoadingFeeds, Toast.LENGTH_SHORT).show();
				// Swipe uses the silent path without a progress dialog; the spinner is stopped in
				// NotifyCallback.
				silentRefresh();

			}
		});
        
        _listView = getListView();

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent listItems = new Intent(view.getContext(), NewsItemActivity.class);
				NewsFeed nf = (NewsFeed)parent.getItemAtPosition(position);
				listItems.putExtra("NewsFeedId", nf.getId());
				listItems.putExtra("Type", nf.getType());
				listItems.putExtra("FeedName", nf.getName());
				// The row position doubles as the request code.
				startActivityForResult(listItems, position);
			}
		});
        
        _viewNewsFeeds = new Runnable(){
            public void run() {
                getNewsFeeds();
            }
        };
    	
    	refreshInformation();
	}
	
	public void refreshInformation() {
		// Being offline only triggers a warning; the load still runs because getNewsFeeds reads
		// the local database.
		if(!NetworkUtil.hasNetworkConnectivity(getApplicationContext()))
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.refreshNoInternet), Toast.LENGTH_SHORT).show();

		 
		_adapter.clear();
		Thread thread = new Thread(null, _viewNewsFeeds, "ZalroTecBackground");
	    thread.start();
	    _progressDialog = ProgressDialog.show(NewsFeedActivity.this, null, getResources().getString(R.string.newsFeedLoadingFeeds), true);
	}
	
	private void getNewsFeeds() {
		try {
			NewsFeedGateway nfg = new NewsFeedGateway(getApplicationContext());
			// The field is replaced by the database result; if this throws, the field keeps its
			// previous list and returnRes still shows that list.
			_newsFeeds = nfg.getNewsFeedsFromDb();
			
			Log.i("Retrieved newsfeeds: " , _newsFeeds.size() + "");
		} 
		catch (final MeetupException e) {
			runOnUiThread(new Runnable() {
			     public void run() {
			    	 AlertDialog alertDialog = new AlertDialog.Builder(NewsFeedActivity.this).create();
			    	 alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
			    	 alertDialog.setMessage(e.getMessage());
			    	 alertDialog.show();
			     }
			});
		}
		
		// This is posted even after an error, so the progress dialog is always dismissed.
		runOnUiThread(returnRes);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//Ensure there are no left over progressdialogs.
		_progressDialog.dismiss();
	}
	
	private Runnable returnRes = new Runnable() {

		public void run() {
			// A null or empty result leaves the adapter untouched; on the silent path the old rows
			// therefore stay visible.
			if(_newsFeeds != null && _newsFeeds.size() > 0) {
				_adapter.clear();
				for(int i=0; i < _newsFeeds.size(); i++){
					NewsFeed nf = _newsFeeds.get(i);
					_adapter.add(nf);
				}
			}
			_progressDialog.dismiss();
			_adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onResume() {
		//set current instance name
		super.onResume();

		// The instance name is refreshed on every resume, since another screen may have switched
		// the active instance.
		ApplicationInstance instance = _ag.getApplicationInstanceData(false);
		_tvInstanceName.setText(instance.getName());
		
		// Three cases: a later resume with a changed instance does a full reload; a later resume
		// with the same instance does a silent refresh if the data is stale; the first resume
		// after onCreate only clears the flag.
		if(!_created && _lastLoadedInstanceId != Settings.GetActiveInstanceId(getApplicationContext())) {
			_lastLoadedInstanceId = Settings.GetActiveInstanceId(getApplicationContext());
			refreshInformation();
		}
		else if (!_created) {
			Date resumeDate = new Date();
			// Whole minutes since the last refresh via integer division; for example, 150000 ms
			// elapsed gives 2, which triggers a refresh only if the interval is below 2.
			long minutes = ((resumeDate.getTime() - Settings.getLastRefreshTime("NewsFeedList", getApplicationContext()).getTime()) / 60000);
			if(minutes > Settings.getRefreshInterval()) {
				// The timestamp is updated before the refresh starts, so quick repeated resumes do
				// not start more refreshes.
				Settings.updateRefreshTime("NewsFeedList", getApplicationContext());
				silentRefresh();
			}
			
		}
		else {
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back brings StartActivity forward instead of finishing; REORDER_TO_FRONT moves an
        // existing instance in the task to the front rather than stacking a new one.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent startIntent = new Intent(this, StartActivity.class);  
        	startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	startActivity(startIntent);
        	
        	handled = true;
        }
        else {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;        
    }
    
    /**
     * This carries the callback target into the background thread, which passes it to
     * notifiedRefresh.
     */
    class MyNotifiedRefreshRunnable implements Runnable {
        private INotifiableActivity<NewsFeed> _activity;
        
        public void setData(INotifiableActivity<NewsFeed> activity) {
    		_activity = activity;
        }
    	
        public void run() {
    		NewsFeedGateway nfg = new NewsFeedGateway(getApplicationContext());
    		nfg.notifiedRefresh(_activity);
        }
    }

	@Override
	public void NotifyCallback(String event, boolean noUpdates) {
		// This runs on the thread that invoked the callback, so the database reload happens off
		// the UI thread and only the spinner update is posted.
		if(!noUpdates) {
			getNewsFeeds();
		}
		runOnUiThread(
				     new Runnable() {
				       public void run() {
				            multiSwipeRefreshLayout.setRefreshing(false);
				       }
				     });

	}
	
	private class NewsFeedAdapter extends ArrayAdapter<NewsFeed> {

        private LayoutInflater inflater;
        private ArrayList<NewsFeed> items;

        public NewsFeedAdapter(Context context, int textViewResourceId, ArrayList<NewsFeed> items) {
                super(context, textViewResourceId, items);
                this.inflater = LayoutInflater.from(context);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder;

                // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs
                // only when a row is first inflated.
                if (convertView == null) {
                	convertView = inflater.inflate(R.layout.newsfeedrow, null);
                	
                	holder = new ViewHolder();
                    holder.textView = (TextView) convertView.findViewById(R.id.rowNewsFeedTitleLine);
                    convertView.setTag(holder);
                } 
                else {
                	// Get the ViewHolder back to get fast access to the TextView.
                    holder = (ViewHolder) convertView.getTag();
                }

                NewsFeed nf = items.get(position);
                if (nf != null) {
					holder.textView.setText(nf.getName());
                }

                return convertView;
        }

        private class ViewHolder {
        	public TextView textView;
        }
	}

}
