/*
 * Checks that DrawableManager leaves a file in the external-storage hi-res cache only for an image
 * the server sent whole. The HTTP server is set in turn to answer 404, to answer 200 but cut the
 * body short, and to answer 200 with the full body. Before each test the cache directory is
 * created and given registered disk stats.
 */
package com.zalrotec.meetup.gateway;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DrawableManagerTest {

	@Rule
	public TinyService service = new TinyService();

	private final File cache = new File(Environment.getExternalStorageDirectory(), "meetup/12/.hi-res/");

	@Before
	public void roomOnTheCard() {
		cache.mkdirs();
		// Registers 100000 total, free and available blocks for the directory, so any free-space
		// query on it sees room.
		ShadowStatFs.registerStats(cache, 100000, 100000, 100000);
	}

	@Test
	public void onlyAWholeImageThatTheServerFoundIsCached() {
		// Images are fetched straight from their own address, as the stand-in service serves them.
		String images = "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/img/";
		service.status = 404;
		service.body = "no such image";
		new DrawableManager().fetchDrawable(images + "missing.png");
		assertFalse(new File(cache, "missing.png").exists());

		service.status = 200;
		// The answer announces 100 more bytes than it writes, so the download ends early.
		service.cutShort = true;
		new DrawableManager().fetchDrawable(images + "broken.png");
		assertFalse(new File(cache, "broken.png").exists());

		service.cutShort = false;
		new DrawableManager().fetchDrawable(images + "whole.png");
		assertTrue(new File(cache, "whole.png").exists());
	}
}
