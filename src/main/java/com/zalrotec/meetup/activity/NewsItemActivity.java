/*
 * Shows the news items of one feed as a list grouped under day headers, and opens a tapped item in
 * the detail pager. onCreate reads the feed id, type and name from the intent, decides whether the
 * next load must go to the server, and calls refreshNewsItems. That method clears the old groups,
 * starts a background thread running getNewsItemSummaries and shows a progress dialog. The worker
 * loads items from the local database or the server, depending on the static _forceServerCheck,
 * and then posts returnRes to the UI thread. returnRes builds one NewsItemAdapter per UTC day and
 * puts a header view followed by that adapter into the MergeAdapter. NotifyCallback restarts the
 * activity with the same feed extras.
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
import com.zalrotec.meetup.entity.NewsItem;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.gateway.NewsItemGateway;
import com.zalrotec.meetup.uiwidgets.MultiSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class NewsItemActivity extends BaseListActivity implements INotifiableActivity<NewsItem> {

	private TextView _tvInstanceName;
	private ApplicationInstanceGateway _ag;
	/**
	 * Static, so every instance of this activity shares it; it is written on the UI thread and
	 * read by the worker thread to choose between a server fetch and a database read.
	 */
	static Boolean _forceServerCheck = false;
	private String _type;
	private String _feedName;
	private int _feedId;
	Calendar _cal;
	ProgressDialog _progressDialog;
	/**
	 * Ids of the loaded items in load order, rebuilt by returnRes and handed to the detail screen
	 * so it can page through the whole feed.
	 */
	int[] _newsItemIds;
	ArrayList<NewsItem> _newsItems;
	Runnable _viewNewsItemSummaries;
	/**
	 * Holds, for each day, a header view followed by that day's adapter, so one ListView shows
	 * every group.
	 */
	MergeAdapter adapter = new MergeAdapter();	
	ListView _listView;
	
	/**
	 * Holds the id of the last loaded instance/app. This
	 * is required to determine when a force refresh is
	 * required.
	 */
	int _lastLoadedInstanceId;
		
	private MultiSwipeRefreshLayout multiSwipeRefreshLayout;

	@Override
    public void onCreate(Bundle icicle) {
		
		// Reset on each creation so that only the instance or interval checks below, or a swipe,
		// turn on a server fetch.
		_forceServerCheck = false;		
		
		_lastLoadedInstanceId = Settings.GetActiveInstanceId(this.getApplicationContext());
		
        super.onCreate(icicle);

        setContentView(R.layout.newsitem);
        
        _newsItems = new ArrayList<NewsItem>();
        _cal = Calendar.getInstance();

        multiSwipeRefreshLayout = (MultiSwipeRefreshLayout) findViewById(R.id.multiSwipeRefreshLayout);
		multiSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh, android.R.color.white, android.R.color.white, android.R.color.white );
		multiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);

		multiSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe always goes to the server instead of the local database.
				_forceServerCheck = true;

				refreshNewsItems();
			}
		});
		
	    _listView = getListView();
	    
	    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	        	
	        	Intent intentOpenNews = new Intent(view.getContext(), NewsItemDetailsActivity.class);
	        	
	        	NewsItem ni = (NewsItem)adapterView.getItemAtPosition(position);
	        	intentOpenNews.putExtra("NewsItemId", ni.getId());
	        	// The whole id array goes along so the detail pager can move between items; the
	        	// list position is used as the request code.
	        	intentOpenNews.putExtra("NewsItemIds", _newsItemIds);
	        	intentOpenNews.putExtra("Type", _type);
	        	intentOpenNews.putExtra("FeedName", _feedName);

	        	startActivityForResult(intentOpenNews, position);
	        }
	    });
		
    	// Every extra is optional, and a missing NewsFeedId leaves _feedId at 0.
    	Bundle extrasBundle = getIntent().getExtras();
    	if ( extrasBundle != null ) {
    		if ( extrasBundle.containsKey("NewsFeedId") ) {
    			_feedId = extrasBundle.getInt("NewsFeedId");
    		}
    		if ( extrasBundle.containsKey("Type") ) {
    			_type = extrasBundle.getString("Type");
    		}
    		if ( extrasBundle.containsKey("FeedName") ) {
    			_feedName = extrasBundle.getString("FeedName");
    		}
    	}
		
		_ag = new ApplicationInstanceGateway(getApplicationContext());
		_tvInstanceName = (TextView) findViewById(R.id.tvInstanceName); 
		TextView tvFeedName = (TextView) findViewById(R.id.tvFeedName); 
		tvFeedName.setText(_feedName);
		
		// The instance name row is shown only when the app runs with several instances.
		if ( !Settings.getIsMultiApp(getApplicationContext()) ) {			
			_tvInstanceName.setVisibility(TextView.GONE);		 
		} 
		
		// Run by the background thread that refreshNewsItems creates.
		_viewNewsItemSummaries = new Runnable() {
            public void run() {
            	getNewsItemSummaries();
            }
        };
		
		if ( _lastLoadedInstanceId != Settings.GetActiveInstanceId(this.getApplicationContext()) ) {
			
			// instance has changed, force refresh!
			
			_lastLoadedInstanceId = Settings.GetActiveInstanceId(this.getApplicationContext());
			
			_forceServerCheck = true;
			
		} else {
		
			Date resumeDate = new Date();
			// Minutes since this feed's last recorded refresh, kept under the key "NewsItemList"
			// plus the feed id, so feed 7 uses "NewsItemList7". The integer division truncates: a
			// last refresh 45.9 minutes ago gives 45.
			long diffInMinutes = (resumeDate.getTime() - Settings.getLastRefreshTime("NewsItemList"+String.valueOf(_feedId), getApplicationContext()).getTime()) / (60 * 1000);
			// The test is strictly greater, so a gap equal to the interval does not force a fetch;
			// the stored time is updated only when this check forces one.
			if ( diffInMinutes > Settings.getRefreshInterval() ) {
				Settings.updateRefreshTime("NewsItemList"+String.valueOf(_feedId), getApplicationContext());
				_forceServerCheck = true;
			}		

		}
		
		refreshNewsItems();
    }

	public void refreshNewsItems() {

		// Without a connection only a toast appears, and the load below still runs.
		if (!NetworkUtil.hasNetworkConnectivity(getApplicationContext())) {					
			Toast toastMsg = Toast.makeText(getApplicationContext(), getResources().getString(R.string.refreshNoInternet), Toast.LENGTH_SHORT);
			toastMsg.show();					
		}

		// Each day adapter, the map and the merged adapter are emptied so a reload builds fresh
		// groups instead of appending to the old ones.
		for( String k : _adapterMap.keySet() ) {
			_adapterMap.get(k).clear();
		}
		_adapterMap.clear();
		adapter.clear();
        
    	// Loading runs off the UI thread; results come back through runOnUiThread in
    	// getNewsItemSummaries.
    	Thread thread =  new Thread(null, _viewNewsItemSummaries, "ZalroTecBackground");
        thread.start();		
        
        _progressDialog = ProgressDialog.show(NewsItemActivity.this, null,getResources().getString(R.string.newsItemLoadingItems), true);
	}
	
	/**
	 * Builds the grouping key "weekday text|dd MMM yyyy" in UTC, with the weekday text taken from
	 * DateUtil.GetDayOfWeek. The pipe is what getHeaderView splits on. It uses the shared _cal and
	 * is called only from returnRes, which runs on the UI thread.
	 */
	private String getDateKey(Date d) {
		
		SimpleDateFormat dateFormatddMMMyyyy  = new SimpleDateFormat("dd MMM yyyy");
        dateFormatddMMMyyyy.setTimeZone(TimeZone.getTimeZone("UTC"));
	
		_cal.setTime(d);
		// Calendar keeps the instant given to setTime and works out DAY_OF_WEEK in the new zone,
		// so the weekday matches the UTC date string.
		_cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		int weekday= _cal.get(Calendar.DAY_OF_WEEK);		
		String day = DateUtil.GetDayOfWeek(weekday, getApplicationContext());
		String date = dateFormatddMMMyyyy.format(d);
		
		return day + "|" + date; 
		
	}

	/**
	 * One adapter per date key, filled by returnRes and emptied by refreshNewsItems.
	 */
	private HashMap<String, NewsItemAdapter> _adapterMap = new HashMap<String, NewsItemAdapter>();
	
	/**
	 * Text before the first pipe goes to the day view and text after it goes to the date view;
	 * keys from getDateKey always contain the pipe.
	 */
	protected View getHeaderView(String caption) {
		
		RelativeLayout result = (RelativeLayout)getLayoutInflater().inflate(R.layout.theader, null);
        int ix = caption.indexOf("|");
        TextView tvDay = ((TextView)result.findViewById(R.id.tvDay));
        TextView tvDate = ((TextView)result.findViewById(R.id.tvDate));
        if ( tvDay != null ) { tvDay.setText(caption.substring(0, ix)); }
        if ( tvDate != null ) { tvDate.setText(caption.substring(ix+1, caption.length())); }
        
        return result;
    }
	
	
	
	/**
	 * Runs on the UI thread after the worker has loaded the items, and turns _newsItems into the
	 * grouped list.
	 */
	private Runnable returnRes = new Runnable() {

        public void run() { 
        	try {
        		ArrayList<String> sortedkeys = new ArrayList<String>();
        		
        		if ( _newsItems != null && _newsItems.size() > 0 ) {
        			
        			// Array indices follow _newsItems, so the detail pager uses the same order as
        			// the load.
        			_newsItemIds = new int[_newsItems.size()];
        			
        			for ( int i=0; i < _newsItems.size(); i++ ) {
        				
	    	            NewsItem ni = _newsItems.get(i);
	    	            _newsItemIds[i] = ni.getId();

		    	        String datekey = getDateKey(ni.getTimeUtc());
		
		    	        // sortedkeys records each key the first time it appears, so headers follow
		    	        // the order in which the gateway returned the items and are not sorted.
		    	        // For example, items on days A, B, A give headers A then B, with both A
		    	        // items under A.
		    	        if ( !_adapterMap.containsKey(datekey) ) {
	    	        		_adapterMap.put(datekey, new NewsItemAdapter(getApplicationContext(), R.layout.programrow, new ArrayList<NewsItem>()));
	    	        		sortedkeys.add(datekey);
		    	        }
		
		    	        NewsItemAdapter nia = _adapterMap.get(datekey);
		    	        nia.add(ni);
	    	            
        			}
        			
        			for ( String s : sortedkeys ) {
        				
        				View headerView = getHeaderView(s);
            	        adapter.addView(headerView);
        	        	adapter.addAdapter(_adapterMap.get(s));

        	        }
        			
        		}

    	        // The adapter is set even when nothing loaded, which gives an empty list, and this
    	        // is also where the progress dialog from refreshNewsItems is closed.
    	        setListAdapter(adapter);
    	        _progressDialog.dismiss();

    	        adapter.notifyDataSetChanged();
        	
        	}
        	catch (Exception ex) { System.out.println(ex.getMessage()); }
        	
        }
    };
    
    /**
     * Row adapter for one day's items, showing each item's time and title.
     */
    private class NewsItemAdapter extends ArrayAdapter<NewsItem> {

        private ArrayList<NewsItem> items;
        
        /**
         * Set to UTC in the constructor so row times match the UTC day headers.
         */
        SimpleDateFormat dateformatHHmm = new SimpleDateFormat("HH:mm");

        private class ViewHolder {
          TextView startTime;
          TextView title;
        }

        
        public NewsItemAdapter(Context context, int textViewResourceId, ArrayList<NewsItem> items) {
        	
                super(context, textViewResourceId, items);
                this.items = items;
        
                dateformatHHmm.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	        	
        	        View v = convertView;
        	        ViewHolder vh;
        	        // A recycled row keeps its ViewHolder in the tag, so the findViewById lookups
        	        // happen only when a row is first inflated.
        	        if (v == null) {
        	        	
        	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	            
        	            v = vi.inflate(R.layout.newsitemrow, null);
        	            
        	            vh = new ViewHolder();
        	            
        	            vh.title = (TextView) v.findViewById(R.id.rowNewsTitleLine);
        	            vh.startTime = (TextView) v.findViewById(R.id.rowNewsStartTime);
        	         
        	            v.setTag(vh);
        	            
        	       } else {
        	        	
        	    	   vh = (ViewHolder) v.getTag();
           	            
        	       }
        	        
        	       NewsItem ni = items.get(position);
        	       
        	       if (ni != null) {
        	           vh.startTime.setText(dateformatHHmm.format(ni.getTimeUtc()));
        	
        	           // The type match ignores case; twitter rows put the author in front of the
        	           // title.
        	           if ( NewsItemActivity.this._type.equalsIgnoreCase("twitter") ) {
          	               vh.title.setText(ni.getAuthor() + ": " + ni.getTitle());
        	           } else {
        	               vh.title.setText(ni.getTitle());
        	           }
        	         
        	       }
        	      
        	       return v;
        }
        
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Closes the loading dialog when the activity's state is saved.
            _progressDialog.dismiss();
    }    
    @Override
    public void onResume() {
    	super.onResume();

		// The instance name is read again each time the screen comes to the front.
		ApplicationInstance i = _ag.getApplicationInstanceData(false);
		_tvInstanceName.setText(i.getName());
		
    }
    
	/**
	 * Runs NewsItemGateway.notifiedRefresh for this feed on a background thread and passes this
	 * activity as the object to notify.
	 */
	private void silentRefresh() {
		
		MyNotifiedRefreshRunnable notifiedrefresh = new MyNotifiedRefreshRunnable();
		notifiedrefresh.setData(this);

		Thread thread =  new Thread(null, notifiedrefresh, "ZalroTecBackground");
        thread.start();		

	}

    
    class MyNotifiedRefreshRunnable implements Runnable {
    	
		private INotifiableActivity<NewsItem>  _activity;

		public void setData(INotifiableActivity<NewsItem> activity) {
			_activity = activity;
        }
		
    	@Override
    	public void run() {

    		NewsItemGateway nig = new NewsItemGateway(getApplicationContext());
    		nig.notifiedRefresh(_activity, _feedId);

    	}    	
    };    
    
    /**
     * Finishes this screen and starts a new copy with the same feed extras and no animation, so
     * onCreate runs again and reloads the list.
     */
    Runnable returnNotifyCallback = new Runnable() {

        public void run() { 

        	Intent intentItems = new Intent(getApplicationContext(), NewsItemActivity.class);
        	intentItems.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	intentItems.putExtra("NewsFeedId", _feedId);
        	intentItems.putExtra("Type", _type);
        	intentItems.putExtra("FeedName", _feedName);
        	
        	finish();
        	startActivity(intentItems);

        }
    };
    
	/**
	 * Whatever the event, it posts the restart to the UI thread, because finish and startActivity
	 * are run from returnNotifyCallback there.
	 */
	@Override
	public void NotifyCallback(String event, boolean noUpdates) {
		
		runOnUiThread(returnNotifyCallback);

	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
	   return super.onKeyDown(keyCode, event);
	} 
	
	/**
	 * Our main worker thread.
	 * 
	 */
	private void getNewsItemSummaries() {
        
        // Reads from the database unless _forceServerCheck asks for the server. A MeetupException
        // is shown as an alert on the UI thread, and the swipe spinner is stopped in any case.
        // returnRes is posted after the try block whether or not loading failed.
        try {

            NewsItemGateway nig = new NewsItemGateway(this.getApplicationContext());
	        if ( !_forceServerCheck ) {
	        	_newsItems = nig.getNewsItemsFromDb(_feedId);
	        } else {
	        	_newsItems = nig.getNewsItems(_feedId);

	        }
	        Log.i("Retrieved news items: ", Integer.toString(_newsItems.size()) );

        } catch (final MeetupException e) {
        	runOnUiThread(new Runnable() {
                public void run() {
	        		AlertDialog.Builder ab = new AlertDialog.Builder(NewsItemActivity.this);
	        		AlertDialog alertDialog = ab.create();
	        		alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
	        		alertDialog.setMessage(e.getMessage());
	        		alertDialog.show();  
                }
            });
        } finally {
            runOnUiThread(new Runnable() {
                public void run() {
                	multiSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        runOnUiThread(returnRes);
    }
}
