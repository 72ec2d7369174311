package com.zalrotec.meetup.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrotec.meetup.gateway.DrawableManager;

/**
 * An image view declared in a layout that loads its image from a URL. A spinner shows until the
 * image has been fetched on a background thread.
 */
public class LoaderImageView extends FrameLayout {

	private ImageView _image;
	private ProgressBar _spinner;

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_image = new ImageView(context);
		_image.setAdjustViewBounds(true);
		_image.setVisibility(View.GONE);
		_spinner = new ProgressBar(context);
		_spinner.setIndeterminate(true);
		addView(_image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(_spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Starts loading the image at this URL. A failed load leaves the view empty.
	 */
	public void setImageDrawable(final String imageUrl) {
		_image.setVisibility(View.GONE);
		_spinner.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				final Drawable drawable = new DrawableManager().fetchDrawable(imageUrl);
				post(new Runnable() {
					public void run() {
						_spinner.setVisibility(View.GONE);
						_image.setImageDrawable(drawable);
						_image.setVisibility(View.VISIBLE);
					}
				});
			}
		}, "LoaderImageView").start();
	}
}
