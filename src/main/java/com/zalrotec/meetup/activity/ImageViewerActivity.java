/*
 * Shows one zoomable image whose URL comes from the launching intent's "ImageUrl" extra. LoadImage
 * adds a TouchImageView to the placeholder layout, shows a progress dialog and starts a thread
 * that fetches the drawable through DrawableManager. displayImage then dismisses the dialog and
 * sets the image on the UI thread.
 */
package com.zalrotec.meetup.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrotec.meetup.R;
import com.zalrotec.meetup.gateway.DrawableManager;
import com.zalrotec.meetup.gateway.NetworkUtil;
import com.zalrotec.meetup.uiwidgets.TouchImageView;

public class ImageViewerActivity extends BaseActivity  {
	private DrawableManager _drawmgr = new DrawableManager();
	private ProgressDialog _progressDialog;
	private TouchImageView _tiw;
	private LinearLayout _ll;
	
	private String _imageUrl;
	private Drawable _image;
	/**
	 * Created in onCreate before LoadImage needs it; it only forwards to downloadOnThread.
	 */
	private Runnable _imageDownloader;
	
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        _imageDownloader = new Runnable(){
			public void run() {
				downloadOnThread();
			}	
        };
        setContentView(R.layout.imageviewer);
        
        Bundle extrasBundle = getIntent().getExtras();
		
		// Without the extra nothing is loaded, and the screen shows only the empty layout.
		if(extrasBundle != null && extrasBundle.containsKey("ImageUrl")) {
			_imageUrl  = extrasBundle.getString("ImageUrl"); 
			LoadImage();
		}
	}

	private void LoadImage()
	{
		if(!"".equals(_imageUrl)){
			// The toast is only a warning; the dialog, view and download thread are still set up.
			if(!NetworkUtil.hasNetworkConnectivity(getApplicationContext())){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.loadNoInternet), Toast.LENGTH_SHORT).show();
			}
			
			_progressDialog = ProgressDialog.show(this,null,
			getResources().getString(R.string.imageViewerRetrievingImage), true);
	        

	        _ll = (LinearLayout)findViewById(R.id.imageViewerPlaceHolder);
	        // The image view is built in code and fills the placeholder.
	        _tiw = new TouchImageView(this);
	        
	        _tiw.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        _ll.addView(_tiw);
	        
	        Thread downloadThread = new Thread(null, _imageDownloader, "DownloadImageThread");
	        downloadThread.start();
		}
	}
	    
	private void downloadOnThread() {
		// The fetch runs on the worker thread; the result is passed through _image to displayImage
		// on the UI thread.
		_image = _drawmgr.fetchDrawable(_imageUrl);
		runOnUiThread(displayImage);
	}

	private Runnable displayImage = new Runnable() {
		public void run() {
			_progressDialog.dismiss();
			
			_tiw.setImageDrawable(_image);
			_ll.postInvalidate();
			_tiw.postInvalidate();

		}
	};   
}
