/*
 * Loads images by URL for views, keeping decoded drawables in a memory map of soft references and
 * the image bytes in a file cache on external storage. Both caches are keyed by the last path
 * segment of the URL, so URLs ending in the same name share one entry. fetchDrawable checks memory
 * first and otherwise calls fetch, which reads the cached file or downloads over HTTP and writes
 * the file. The two fetchDrawableOnThread variants run that lookup on a new thread and hand the
 * result back through a Handler to set the ImageView.
 */
package com.zalrotec.meetup.gateway;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrotec.meetup.common.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DrawableManager {
	/**
	 * Maps a filename to its decoded drawable. Soft references let the garbage collector reclaim
	 * images under memory pressure; later lookups then see a cleared reference and load the image
	 * again.
	 */
	private final Map<String, SoftReference<Drawable>> drawableMap;
    /**
     * Names of files present in the cache directory. A key here makes fetch read from disk instead
     * of the network; the values are always true and only the key matters.
     */
    private final Map<String, Boolean> cachedThumbs;

    public DrawableManager() {

        // Synchronized, since the fetch threads fill them while the UI thread reads them.
        this.drawableMap = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
        this.cachedThumbs = Collections.synchronizedMap(new HashMap<String, Boolean>());
        // Seeds the disk index from files left by earlier runs. The directory is created first so
        // the listing can succeed on a fresh install.
        File cacheDir = getCacheDirectory();
        if (!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        if (cacheDir.canRead()) {
            String[] cacheFiles = cacheDir.list();
            for (String file : cacheFiles) {
                if (!this.cachedThumbs.containsKey(file)) { this.cachedThumbs.put(file, true); }
            }
        }
    }

    /**
     * Returns the drawable for a URL from memory or, on a miss, from fetch, blocking the caller
     * during any disk or network read. A null result from fetch is not stored, so the next call
     * tries again.
     */
    public Drawable fetchDrawable(String urlString) {
    	SoftReference<Drawable> drawableRef = this.drawableMap.get(getFilename(urlString));
    	Drawable drawable = null;
    	if (drawableRef != null)
    	{
	        drawable = drawableRef.get();
	        if (drawable != null) { return drawable; }  // quick return...
	        // The soft reference was cleared by the garbage collector, so the stale entry is
	        // dropped before reloading.
	        drawableMap.remove(getFilename(urlString)); // that drawable is gone...
    	}


    	
        Log.d(this.getClass().getSimpleName(), "image url:" + urlString);
        
        drawable = fetch(urlString);
        drawableRef = new SoftReference<Drawable>(drawable); 
        if (drawable != null)
        {
            drawableMap.put(getFilename(urlString), drawableRef);
        	Log.d(this.getClass().getSimpleName(), "got a thumbnail drawable: " + drawable.getBounds() + ", " + drawable.getIntrinsicHeight() + "," + drawable.getIntrinsicWidth() + ", " + drawable.getMinimumHeight() + "," + drawable.getMinimumWidth());
        }
        // Reads back through the new reference, which gives null when fetch failed.
        drawable = drawableRef.get();
    	return drawable;
    }
    
    /**
     * On a memory hit the view is set at once on the calling thread; otherwise the load runs on a
     * new thread. The Handler is built here, so it delivers to the calling thread's Looper, which
     * that thread must have. The view is set there, possibly to null if the load failed.
     */
    public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
    	SoftReference<Drawable> drawableRef = this.drawableMap.get(getFilename(urlString));
    	Drawable drawable = null;
    	if (drawableRef != null)
    	{
	        drawable = drawableRef.get();
	        if (drawable != null)
	        { 
	        	imageView.setImageDrawable(drawableRef.get());
	        	imageView.setVisibility(View.VISIBLE);
	        	return; 
	        }
	        drawableMap.remove(getFilename(urlString));
    	}
    	
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
            	imageView.setImageDrawable((Drawable) message.obj);
            	imageView.setVisibility(View.VISIBLE);
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                Drawable drawable = fetchDrawable(urlString);
                Message message = handler.obtainMessage(1, drawable);
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * Same as the two-argument form, but after the image arrives it also invalidates the
     * ListView's views so its rows redraw.
     */
    public void fetchDrawableOnThread(final String urlString, final ImageView imageView, final ListView lv) {
    	SoftReference<Drawable> drawableRef = this.drawableMap.get(getFilename(urlString));
    	Drawable drawable = null;
    	if (drawableRef != null)
    	{
	        drawable = drawableRef.get();
	        if (drawable != null)
	        { 
	        	imageView.setImageDrawable(drawableRef.get());
	        	imageView.setVisibility(View.VISIBLE);
	        	return; 
	        }
	        drawableMap.remove(getFilename(urlString));
    	}
    	
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
            	imageView.setImageDrawable((Drawable) message.obj);
            	imageView.setVisibility(View.VISIBLE);
            	lv.invalidateViews();
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                Drawable drawable = fetchDrawable(urlString);
                Message message = handler.obtainMessage(1, drawable);
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * Opens a stream from the cached file when the name is indexed, otherwise downloads the image.
     * A 200 answer is copied to the cache when the directory is writable and free space exceeds
     * the configured threshold, then decoded from the new file because the copy consumed the
     * network stream. Otherwise decoding reads the network stream directly. I/O errors are logged
     * and yield null.
     */
    private Drawable fetch(String urlString) {
        String filename = getFilename(urlString);
        Drawable drawable = null;
        InputStream is = null;
        try {
            if (this.cachedThumbs.containsKey(filename)) {
                String qFilename = getCacheDirectory().getPath() + "/" + filename;
                File image = new File(qFilename);
                if (image.canRead()){
                    is = new FileInputStream(qFilename);
                }
            }else{
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(urlString);
                HttpResponse response = httpClient.execute(request);
                is = response.getEntity().getContent();
                FileOutputStream fos = null;
                boolean copied = false;
                try {
                    File out = new File(getCacheDirectory(), filename);
                    // An error answer is decoded from the stream but never cached.
                    if (this.getCacheDirectory().canWrite() && response.getStatusLine().getStatusCode() == 200) {
                        StatFs stats = new StatFs(this.getCacheDirectory().getPath());
                        // The casts to long keep the product from overflowing: 4096-byte blocks
                        // times 1,000,000 free blocks is 4,096,000,000, beyond the int maximum of
                        // 2,147,483,647.
                        long available = ((long) stats.getBlockSize() * (long) stats.getAvailableBlocks());
                        if (available > Settings.getSDCardThreshold()) {
                            fos = new FileOutputStream(out.getAbsolutePath());
                            IOUtilities.copy(is, fos);
                            copied = true;
                            is.close();

                            is = new FileInputStream(getCacheDirectory().getPath() + "/" + filename);
                        }
                    }
                }
                finally {
                    // The name is recorded as cached only when the whole image was copied; a file
                    // cut short by a failed download is deleted.
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                        if (copied)
                            this.cachedThumbs.put(filename, true);
                        else
                            new File(getCacheDirectory(), filename).delete();
                    }
                }
            }
            drawable = Drawable.createFromStream(is, "src");
        } catch (MalformedURLException e) {
            Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
        }
        finally {
        	// Closes whichever stream ended up open, file or network.
        	if (is != null)
        	{
        		try {
        			is.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
        return drawable;
    }

    private static File getCacheDirectory() {
        return IOUtilities.getExternalFile("meetup/" + Settings.getApplicationIdentifier() + "/.hi-res/");
    }

    private static String getFilename(String url) {
        int ix = url.lastIndexOf("/");
        if (ix > 0) { return url.substring(ix + 1); } else { return url; }
    }
}
