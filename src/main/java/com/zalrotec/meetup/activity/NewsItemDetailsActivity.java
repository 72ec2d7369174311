/*
 * Shows the news items of a feed one per page in a swipeable ViewPager, starting at the item
 * tapped in the list. onCreate takes the id array, the selected id, the type and the feed name
 * from the intent and works out the starting page. When the pager needs a page, instantiateItem
 * calls getView, which inflates a page layout. setContent then loads that item by id from
 * NewsItemGateway and fills in its time, date, weekday, title, description and read-more button.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.DateUtil;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.common.UIUtils;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.NewsItem;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.NewsItemGateway;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class NewsItemDetailsActivity extends BaseActivity {

	private TextView _tvInstanceName;
	private ApplicationInstanceGateway _ag;
	private String _type;
	private String _feedName;
	/**
	 * Sets the page count and order: page i shows the item with id _newsItemIds[i].
	 */
	int[] _newsItemIds;

	private ViewPager _viewPager;
	
	@Override
    public void onCreate(Bundle icicle) {
		
        super.onCreate(icicle);
        setContentView(R.layout.newsitemdetail);
		
		_viewPager = (ViewPager) findViewById(R.id.newsitemdetail_view_pager);
		
		_ag = new ApplicationInstanceGateway(getApplicationContext());
		_tvInstanceName = (TextView) findViewById(R.id.tvInstanceName); 
		if ( !Settings.getIsMultiApp(getApplicationContext()) ) {			
			_tvInstanceName.setVisibility(TextView.GONE);		 
		} 
				
    	Bundle extrasBundle = getIntent().getExtras();
    	
    	// Stays 0, the first page, when no id is given or the given id is not in the array.
    	int currentIx = 0;
    	
    	if ( extrasBundle != null ) {
    		if ( extrasBundle.containsKey("NewsItemIds") ) {
    			_newsItemIds = extrasBundle.getIntArray("NewsItemIds");
    		} else {
    			// Without an id array the pager has zero pages.
    			_newsItemIds = new int[0];
    		}
    		if ( extrasBundle.containsKey("NewsItemId") ) {
    			int newsItemId = extrasBundle.getInt("NewsItemId");
    			for ( int i = 0; i < _newsItemIds.length; i++ ) {
    				// The loop does not break, so if an id occurs more than once the last match
    				// wins: ids {4, 9, 4} with selected id 4 give index 2.
    				if ( _newsItemIds[i] == newsItemId ) { currentIx = i; }
    			}
    		}
    		if ( extrasBundle.containsKey("Type") ) {
    			_type = extrasBundle.getString("Type");
    		}
    		if ( extrasBundle.containsKey("FeedName") ) {
    			_feedName = extrasBundle.getString("FeedName");
    		}
    	}
    	
		TextView tvFeedName = (TextView) findViewById(R.id.tvFeedName); 
		tvFeedName.setText(_feedName);

		
		_viewPager.setAdapter(new MyPagerAdapter());
		_viewPager.setCurrentItem(currentIx);
    }

    private class MyPagerAdapter extends PagerAdapter {

		/**
		 * Each page's key object is its own view, so the pager compares them directly.
		 */
		@Override public boolean isViewFromObject(View view, Object object) { return view == (View)object; }
		@Override public void startUpdate(View container) { }
		@Override public int getCount() { return _newsItemIds.length; }
		@Override public void restoreState(Parcelable state, ClassLoader loader) { }
		@Override public Parcelable saveState() { return null; }
		@Override public void finishUpdate(View container) { }
		/**
		 * Removes a page's view when the pager drops it, which is why instantiateItem must add it.
		 */
		@Override public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			// a new page view is inflated and filled for the news item at this position
			int newsId = _newsItemIds[position];
			// The item is loaded from the gateway again each time its page is created.
			View view = NewsItemDetailsActivity.this.getView(newsId);
			((ViewPager)collection).addView(view, 0);
			return view;
		}
    }
    
	@Override
    public void onResume() {
    	
    	super.onResume();

		ApplicationInstance i = _ag.getApplicationInstanceData(false);
		_tvInstanceName.setText(i.getName());

    }
    
	private View getView(int newsItemId) {
		
		LayoutInflater inflater = getLayoutInflater();
		View newsContainer = inflater.inflate(R.layout.newsitemdetail2, null);
		
		setContent(newsItemId, newsContainer);
		
		return newsContainer;
    }
    
	/**
	 * Dates are formatted in UTC to match the times and day headers on the list screen. If the
	 * lookup throws, the page is left unfilled and an error alert is shown.
	 */
	private void setContent(int id, View contentView) {
		
		try {
			
        	// Date information
        	SimpleDateFormat dateformatHHmm = new SimpleDateFormat("HH:mm");
        	dateformatHHmm.setTimeZone(TimeZone.getTimeZone("UTC"));

        	SimpleDateFormat dateFormatddMMMyyyy  = new SimpleDateFormat("dd MMM yyyy");
        	dateFormatddMMMyyyy.setTimeZone(TimeZone.getTimeZone("UTC"));
        	Calendar cal= Calendar.getInstance();
        	cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        	
    		NewsItemGateway ng = new NewsItemGateway(getApplicationContext());
    		
    		final NewsItem currentNewsItem = ng.getNewsItemById(id);
    		
    		cal.setTime(currentNewsItem.getTimeUtc());
    		int weekday= cal.get(Calendar.DAY_OF_WEEK);
    		
    		// Title View
    		TextView tvTitle = (TextView) contentView.findViewById(R.id.newsItemDetailTvTitle);

    		// Date Views
    		TextView tvDateContent = (TextView) contentView.findViewById(R.id.newsItemDetailTvDateContent);	
    		tvDateContent.setText(dateformatHHmm.format(currentNewsItem.getTimeUtc()));
    		TextView tvDate = (TextView) contentView.findViewById(R.id.newsItemDetailTvDate);	
    		tvDate.setText(dateFormatddMMMyyyy.format(currentNewsItem.getTimeUtc()));
    		TextView tvDay = (TextView) contentView.findViewById(R.id.newsItemDetailTvDay);	
    		tvDay.setText(DateUtil.GetDayOfWeek(weekday, getApplicationContext()));
    		tvTitle.setText(currentNewsItem.getTitle());
    		
    		TextView tvDesc = (TextView) contentView.findViewById(R.id.newsItemDetailTvDescription);
    		
    	    UIUtils.makeClickable(getResources(), tvDesc);

    		if ( NewsItemDetailsActivity.this._type.equalsIgnoreCase("twitter") ) {
    			// Windows line breaks become <br /> before Html.fromHtml parses the text, because
    			// HTML treats raw line breaks as plain spaces.
    			tvDesc.setText(Html.fromHtml(currentNewsItem.getAuthor() + ": " + currentNewsItem.getContent().replace("\r\n", "<br />")));
    		} else {
    			tvDesc.setText(Html.fromHtml(currentNewsItem.getContent().replace("\r\n", "<br />")));
    		}

			Button btnReadMore = (Button) contentView.findViewById(R.id.newsItemDetailReadMoreButton);

    		// Twitter items have no separate title or link, so both views are hidden and the
    		// author appears in the description instead.
    		if (NewsItemDetailsActivity.this._type.equalsIgnoreCase("twitter")) {
    			btnReadMore.setVisibility(View.GONE);
    			tvTitle.setVisibility(View.GONE);
        	} else {
    	    	if ( currentNewsItem.getUrl()!= null && !currentNewsItem.getUrl().isEmpty() ) {
    	    		btnReadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
	                           Intent i = new Intent(Intent.ACTION_VIEW);
	                           // Opens the item's address in whatever app handles ACTION_VIEW for
	                           // it.
	                           i.setData(Uri.parse(currentNewsItem.getUrl()));
	                           // When no app handles the address, the tap does nothing.
	                           try {
	                               startActivity(i);
	                           } catch(ActivityNotFoundException e) {
	                               //NO-OP
	                           }
                        }
    	    		});
    	    	}
        	}
			
		} catch (final MeetupException mex) {
			
	    	// Error Dialog
    		AlertDialog.Builder ab = new AlertDialog.Builder(NewsItemDetailsActivity.this);
    		AlertDialog alertDialog = ab.create();
    		alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
    		alertDialog.setMessage(mex.getMessage());
    		alertDialog.show();				
		}
	}
}
