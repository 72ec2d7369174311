/*
 * Shows a swipeable pager of information categories, one page for each id in the launching
 * intent's id array, and opens at the page whose id matches the requested category. The pager
 * adapter builds each page on demand through getView, and setContent then loads the category from
 * its gateway. setContent fills in the title, the HTML description, the icon, linked programs,
 * links, media rows and the map location. Categories with the "ExternalUrl" content type hide the
 * scrolling body and show either a video preview, fetched on a background thread, or an embedded
 * WebView driven by MyWebViewClient. The instance name header is refreshed on every resume.
 */
package com.zalrotec.meetup.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.common.ExternalVideoDataHelper;
import com.zalrotec.meetup.common.IntentHelper;
import com.zalrotec.meetup.common.LoaderImageView;
import com.zalrotec.meetup.common.MeetupException;
import com.zalrotec.meetup.common.Settings;
import com.zalrotec.meetup.common.UIUtils;
import com.zalrotec.meetup.entity.ApplicationInstance;
import com.zalrotec.meetup.entity.CustomCategory;
import com.zalrotec.meetup.entity.ExternalVideoData;
import com.zalrotec.meetup.entity.Link;
import com.zalrotec.meetup.entity.LinkedItem;
import com.zalrotec.meetup.entity.Media;
import com.zalrotec.meetup.gateway.ApplicationInstanceGateway;
import com.zalrotec.meetup.gateway.CustomCategoryGateway;
import com.zalrotec.meetup.gateway.ImageLoader;
import com.zalrotec.meetup.gateway.ProgramGateway;

import java.util.ArrayList;

public class InformationDetailActivity extends BaseActivity {
	private ViewPager viewPager;
	private ApplicationInstanceGateway _ag;
	/**
	 * Category ids in pager order, filled from the intent extras in onCreate; MyPagerAdapter uses
	 * them for both the page count and the lookup of each page's id.
	 */
	private int[] _categoryIds;
	private TextView _tvInstanceName;
	/**
	 * One loader shared by the category icon and every media thumbnail on every page.
	 */
	private ImageLoader _imageLoader;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.informationdetail);
        
    	viewPager = (ViewPager) findViewById(R.id.informationdetail_view_pager);
    	_imageLoader =  new ImageLoader(getApplicationContext());
    	_ag = new ApplicationInstanceGateway(getApplicationContext());
    	_tvInstanceName = (TextView)findViewById(R.id.tvInstanceName);
    	
    	// Outside multi-app mode the instance name header is hidden, but onResume still sets its
    	// text.
    	if(!Settings.getIsMultiApp(getApplicationContext())){
    		_tvInstanceName.setVisibility(View.GONE);
    	}
    	
    	// Index of the first page shown; it stays 0 when no id is requested or none matches.
    	int currentIx = 0;
    	
		Bundle extrasBundle = getIntent().getExtras();
		if(extrasBundle != null){
			if(extrasBundle.containsKey("CustomCategoryIds")){
				_categoryIds = extrasBundle.getIntArray("CustomCategoryIds");
			}else{
				// With no id array the pager gets zero pages.
				_categoryIds = new int [0];
			}
			if(extrasBundle.containsKey("CustomCategoryId")){
				int ccId = extrasBundle.getInt("CustomCategoryId");
				// The loop does not break, so a duplicate id resolves to its last position; for
				// ids {4, 7, 4} and a requested 4, currentIx ends at 2.
				for (int i = 0; i < _categoryIds.length; i++) {
					if(_categoryIds[i] == ccId){
						currentIx = i;
					}
				}
			}
		}
        
        // The adapter has to be set before setCurrentItem so that the index refers to its pages.
        viewPager.setAdapter(new MyPagerAdapter());
        viewPager.setCurrentItem(currentIx);
	}
    
    @Override
	public void onResume(){
		super.onResume();
		// Reloaded on every resume with the false flag, so a name change made while another screen
		// was on top shows up when the user returns.
		ApplicationInstance instance = _ag.getApplicationInstanceData(false);
    	_tvInstanceName.setText(instance.getName());
	}
    
    
    /**
     * Builds one page. It is inflated without a parent because the adapter adds it to the
     * ViewPager itself, and the tag records which category the page shows.
     */
    protected View getView(int ccId){
    	View pageView = getLayoutInflater().inflate(R.layout.informationdetail2, null);
    	setContent(ccId, pageView);
    	pageView.setTag(Integer.valueOf(ccId));
    	return pageView;
    }
    
    /**
     * Fills one page for the given category id. A MeetupException raised anywhere in the try block
     * shows an error dialog and leaves the page filled only up to that point.
     */
    private void setContent(int id, View contentView){
    	CustomCategoryGateway ccg = new CustomCategoryGateway(getApplicationContext());
    	try{
    		final CustomCategory currentCategory = ccg.getCustomCategoryById(id);
    		
    		TextView tvTitle = (TextView)contentView.findViewById(R.id.tvInformationDetailTitle);
        	TextView tvDesc = (TextView)contentView.findViewById(R.id.tvInformationDetailDescription);
        	TextView tvMediaHeader = (TextView) contentView.findViewById(R.id.tvInformationMediaHeader);
        	TextView tvLinkHeader = (TextView) contentView.findViewById(R.id.tvInformationLinkHeader);
        	LinearLayout llLocation = (LinearLayout)contentView.findViewById(R.id.llInformationGeoLocationContainer);
        	LinearLayout llLocationSub = (LinearLayout)contentView.findViewById(R.id.llInformationGeoLocationSubContainer);
        	ImageView ivInformationDetailIcon = (ImageView)contentView.findViewById(R.id.ivInformationDetailIcon); 
        	TextView tvGeoLocation = (TextView)contentView.findViewById(R.id.tvInformationGeoLocation);
        	
        	tvTitle.setText(currentCategory.get_name());
        	
        	final ScrollView sv = (ScrollView)contentView.findViewById(R.id.informationDetail2_scrollView);
        	final LinearLayout webArea = (LinearLayout)contentView.findViewById(R.id.informationDetail2_webArea);
        	final WebView wv = (WebView)contentView.findViewById(R.id.informationDetail2_webView);

        	Button btnWebBack = (Button)contentView.findViewById(R.id.informationDetail2_webBackButton);
        	// Steps back through the embedded WebView's history; MyWebViewClient enables or
        	// disables this button after each page load.
        	btnWebBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					wv.goBack();
				}
        	});
        	
        	final LinearLayout externalVideoArea =(LinearLayout)contentView.findViewById(R.id.informationDetail2_externalVideoArea);
        	// Only the "ExternalUrl" content type, in any letter case, replaces the scroll view. A
        	// null content URL becomes an empty string and so falls through to the WebView branch.
        	if(currentCategory.getContentType() != null && currentCategory.getContentType().equalsIgnoreCase("ExternalUrl")){
        		String url = null;
        		if(currentCategory.getContentUrl() == null){
        			url = "";
        		}else{
        			url = currentCategory.getContentUrl();
        		}

        		if(url.toLowerCase().contains("youtube") || url.toLowerCase().contains("vimeo")){
        			sv.setVisibility(View.GONE);
        			externalVideoArea.setVisibility(View.VISIBLE);
        			
        			final String videoUrl = url;
        			// The video data lookup runs on a new thread, and its result is handed back
        			// through runOnUiThread because views may only be changed on the UI thread.
        			new Thread(new Runnable(){
						public void run() {
							final ExternalVideoData evd =ExternalVideoDataHelper.GetExternalVideoData(videoUrl);
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									// With no data, the error text is shown, the thumbnail is
									// hidden and no click handler is attached, so tapping the area
									// does nothing.
									if(evd == null){
										((TextView)externalVideoArea.findViewById(R.id.informationDetail2_externalVideoError)).setVisibility(View.VISIBLE);
										((LoaderImageView)externalVideoArea.findViewById(R.id.informationDetail2_externalVideoThumbNail)).setVisibility(View.GONE);
									}else{
										((TextView)externalVideoArea.findViewById(R.id.informationDetail2_externalVideoError)).setVisibility(View.GONE);
										LoaderImageView iv = ((LoaderImageView)externalVideoArea.findViewById(R.id.informationDetail2_externalVideoThumbNail));
										iv.setImageDrawable(evd.getThumbUri());
										iv.setVisibility(View.VISIBLE);
										
										TextView title = ((TextView)externalVideoArea.findViewById(R.id.informationDetail2_externalVideoTitle));
										title.setText(evd.getTitle());
										
										externalVideoArea.setOnClickListener(new View.OnClickListener(){
											@Override
											public void onClick(View v) {
												// The tap opens the original URL, not the thumbnail,
												// in whatever app handles ACTION_VIEW.
												startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));					
											}});
									}
								}});
						}}).start();
        			
        		}else{
        			
	        		sv.setVisibility(View.GONE);
	        		webArea.setVisibility(View.VISIBLE);
	        		// This client keeps link navigation inside the WebView and updates the loading
	        		// label and back button of this page's own view.
	        		wv.setWebViewClient(new MyWebViewClient(contentView));
	        		WebSettings webSettings = wv.getSettings();
	        		webSettings.setJavaScriptEnabled(true); 
	        		// setPluginState is only called from API level 8 (FROYO) onward.
	        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	        			webSettings.setPluginState(WebSettings.PluginState.ON);
	        		}
	
	        		wv.loadUrl(url); 
        		}
        	}
        	
        	UIUtils.makeClickable(getResources(), tvDesc);
        	
        	// Windows line breaks are turned into <br /> before HTML parsing, since fromHtml folds
        	// raw newlines into spaces; "a\r\nb" therefore shows as two lines.
        	tvDesc.setText(Html.fromHtml(currentCategory.get_description().replace("\r\n", "<br />")));
        	
        	if(currentCategory.getMediaUrl() != null){
        		ivInformationDetailIcon.setVisibility(View.VISIBLE);
        		// The URL is stored as the view's tag before DisplayImage is called with it.
        		ivInformationDetailIcon.setTag(currentCategory.getMediaUrl());
        		_imageLoader.DisplayImage(currentCategory.getMediaUrl(), null, ivInformationDetailIcon);
        	}
        	
        	//If there are linked items render them
        	renderLinkedInformation(contentView,currentCategory);
        	
        	// The link and media headers appear only when their lists are non-empty, and their
        	// rows are only rendered in that case.
        	if(currentCategory.get_links().size() > 0){
        		tvLinkHeader.setVisibility(View.VISIBLE);
        		renderLinks(contentView, currentCategory);
        	}
        	
        	if(currentCategory.get_medias().size() > 0){
        		tvMediaHeader.setVisibility(View.VISIBLE);
        		renderMedia(contentView, currentCategory);
        	}
        	
        	
        	// The location block appears only when both coordinates are non-zero, so a zero in
        	// either one hides it.
        	if(currentCategory.getLongitude() != 0 && currentCategory.getLatitude() != 0){
        		llLocation.setVisibility(View.VISIBLE);
        		tvGeoLocation.setText(currentCategory.getAddress() + "\r\n" +currentCategory.getCity());
        		llLocationSub.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The map screen gets the coordinates and the address text under the keys
						// "long", "lat", "address" and "city".
						Intent intentOpenMap = new Intent(getApplicationContext(), MapViewerActivity.class);
		    			intentOpenMap.putExtra("long", currentCategory.getLongitude());
		    			intentOpenMap.putExtra("lat", currentCategory.getLatitude());
		    			intentOpenMap.putExtra("address", currentCategory.getAddress());
		    			intentOpenMap.putExtra("city", currentCategory.getCity());
		    			startActivity(intentOpenMap);
					}
        		});
        		
        	}
    	}catch(MeetupException mex){
    		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getResources().getString(R.string.errorAlertTitle));
			alertDialog.setMessage(mex.getMessage());
			alertDialog.show();
    	}  	
    }
    
    /**
     * Adds one row per linked program. It returns early on a null or empty list, which leaves the
     * container hidden.
     */
    private void renderLinkedInformation(View contentView, CustomCategory category){
    	
    	if(category.getLinkedItems() == null || category.getLinkedItems().size() == 0){
    		return;
    	}
    	
    	LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.llInformationLinkedItemContainer);
		ll.setVisibility(View.VISIBLE);
		LayoutInflater inflater = getLayoutInflater();
		ProgramGateway pg = ProgramGateway.getInstance(getApplicationContext());
	
		for (final LinkedItem l : category.getLinkedItems()) {
			View v =  inflater.inflate(R.layout.linkrow, ll, false);
			TextView tv = (TextView)v.findViewById(R.id.linkRowTextView);
			tv.setText(l.getTitle());
			// Whether the program exists is checked when the row is built, not when it is tapped,
			// so a program downloaded later still shows the toast until this page is rebuilt.
			final boolean exists = pg.programExistsInDb(l.getId());
			tv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!exists){
						Toast.makeText(getApplicationContext(), getString(R.string.linkedItemProgramNotDownloaded), Toast.LENGTH_SHORT).show();
					}else{
						Intent intentOpenProgram = new Intent(getApplicationContext(), ProgramDetailActivity.class);
						intentOpenProgram.putExtra("ProgramId", l.getId());
						// A one-element id array gives the detail screen's pager a single page.
						// REORDER_TO_FRONT brings an existing instance of that activity forward
						// instead of starting a new one.
						intentOpenProgram.putExtra("ProgramIds", new int[]{l.getId()});
						intentOpenProgram.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intentOpenProgram);			
					}
				}});
			ll.addView(v);
		}
    }
    
    /**
     * Adds one tappable row per link. Each URL is parsed only when its row is tapped.
     */
    private void renderLinks(View contentView, CustomCategory category){
    	ArrayList<Link> alLinks = category.get_links();
    	LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.llInformationLinkContainer);
    	LayoutInflater inflater = getLayoutInflater();
    	
    	for (final Link l : alLinks) {
    		View v =  inflater.inflate(R.layout.linkrow, ll, false);
    		TextView tv = (TextView)v.findViewById(R.id.linkRowTextView);
    		tv.setText(l.getTitle());
    		tv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					Uri data = Uri.parse(l.getUrl());
					intent.setData(data);
					// When no app handles the link, the tap does nothing.
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException e) {
						//NO-OP
					}
				}});
    		ll.addView(v);
		}
    }
    
    /**
     * Adds one row per media item, showing its thumbnail through the shared loader with the
     * thumbnail URL as the tag. The type string decides what a tap does: video and image rows get
     * handlers, and any other type gets none.
     */
    private void renderMedia(View contentView, CustomCategory category){
    	ArrayList<Media> alMedia = category.get_medias();
    	LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.llInformationMediaContainer);
    	LayoutInflater inflater = getLayoutInflater();
    	
    	for (final Media m : alMedia) {
    		View cont =  inflater.inflate(R.layout.mediarow, ll, false);
    		TextView title= (TextView)cont.findViewById(R.id.mediaRowTextView);
    		ImageView image = (ImageView)cont.findViewById(R.id.mediaRowImageView);
    		image.setTag(m.get_thumbUrl());
    		_imageLoader.DisplayImage(m.get_thumbUrl(), null, image);
    		title.setText(m.get_title());
    		if(m.get_type().equalsIgnoreCase("video")){
    			// The background drawable is cleared for video rows only.
    			image.setBackgroundDrawable(null);

    			cont.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent tostart = new Intent(Intent.ACTION_VIEW);
		                tostart.setDataAndType(Uri.parse(m.get_url()), "video/*");
		                if(IntentHelper.isCallable(tostart, getApplicationContext())){
		                	startActivity(tostart);
		                }else{
		                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.unsupportedDevice), Toast.LENGTH_SHORT).show();
		                }
					}});
    			
    		}else if(m.get_type().equalsIgnoreCase("image")){
    			cont.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intentOpenImage = new Intent(getApplicationContext(), ImageViewerActivity.class);
						// The image viewer receives the full-size URL, not the thumbnail URL.
						intentOpenImage.putExtra("ImageUrl" , m.get_url());
						startActivity(intentOpenImage);
					}});
    		}
    		ll.addView(cont);
		}
    }
    
	/**
	 * Bound to one page's root view, so the loading label and back button it changes belong to the
	 * same page as its WebView.
	 */
	private class MyWebViewClient extends WebViewClient{
		
		private View _contentView;
		
		public MyWebViewClient(View contentView){
			_contentView = contentView;
		}
		
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("vnd.youtube:")) {
		        // Open the YouTube app scheme as a web player URL instead
	            int n = url.indexOf("?");
	            if (n > 0)
	               InformationDetailActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://www.youtube.com/v/%s", url.substring("vnd.youtube:".length(), n)))));
	        } else {
	            // Every other URL stays in this WebView.
	            view.loadUrl(url);
	        }
	        // Returning true tells the WebView that this method has handled the navigation itself.
	        return true;
		}
		
		@Override 
		public void onLoadResource (WebView view, String url){
			// The loading label is shown on every resource request and hidden again in
			// onPageFinished.
			_contentView.findViewById(R.id.informationDetails2_webLoadingText).setVisibility(View.VISIBLE );
			
			super.onLoadResource(view, url);
		}
		
		@Override 
		public void onPageFinished (WebView view, String url){
			_contentView.findViewById(R.id.informationDetails2_webLoadingText).setVisibility(View.GONE);
			// The back button is enabled only while the WebView has history to go back to.
			if(view.canGoBack()){
				_contentView.findViewById(R.id.informationDetail2_webBackButton).setEnabled(true);
			}else{
				_contentView.findViewById(R.id.informationDetail2_webBackButton).setEnabled(false);
			}
			super.onPageFinished(view, url);
		}
	}
	
	/**
	 * Serves one page per entry of _categoryIds. Pages are built in instantiateItem and removed in
	 * destroyItem, so a page that is dropped is rebuilt, and its category reloaded, when the user
	 * swipes back to it.
	 */
	private class MyPagerAdapter extends PagerAdapter {
	    @Override
	    public int getCount() {
	        return _categoryIds.length;
	    }

	    @Override
	    public Object instantiateItem(View collection, int position) {
	    	// position runs from 0 to getCount() - 1, so it always indexes within _categoryIds.
	    	int ccId = _categoryIds[position];
	    	View view = getView(ccId);
	        ((ViewPager) collection).addView(view, 0);

	        return view;
	    }

	    @Override
	    public void destroyItem(View container, int position, Object object) {
	        ((ViewPager) container).removeView((View) object);
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // The object returned by instantiateItem is the page view itself, so identity
	        // comparison is enough.
	        return view == ((View) object);
	    }

	    @Override
	    public void finishUpdate(View container) {
	    }

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so after a restore the pages are built again from
			// _categoryIds.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

}
