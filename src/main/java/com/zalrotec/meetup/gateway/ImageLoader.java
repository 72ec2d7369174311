package com.zalrotec.meetup.gateway;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images for list rows and detail pages through one shared DrawableManager, which caches
 * them. Loads run one at a time on a single background thread, since DrawableManager is not
 * thread-safe.
 */
public class ImageLoader {
	private static DrawableManager _drawableManager;
	private static final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private static final Handler _handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/**
	 * The int is not used.
	 */
	public ImageLoader(Context context, int unused) {
	}

	/**
	 * Call on the UI thread after view.setTag(url). The image is set only if the load succeeds and
	 * the view's tag still equals url, so a recycled row never gets another row's image. A null or
	 * empty url does nothing. The activity argument is not used; callers pass null.
	 */
	public void DisplayImage(final String url, Activity activity, final ImageView view) {
		if (url == null || url.length() == 0) {
			return;
		}
		_executor.execute(new Runnable() {
			public void run() {
				if (_drawableManager == null) {
					_drawableManager = new DrawableManager();
				}
				final Drawable drawable = _drawableManager.fetchDrawable(url);
				if (drawable == null) {
					return;
				}
				_handler.post(new Runnable() {
					public void run() {
						if (url.equals(view.getTag())) {
							view.setImageDrawable(drawable);
						}
					}
				});
			}
		});
	}
}
