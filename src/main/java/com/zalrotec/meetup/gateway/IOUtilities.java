package com.zalrotec.meetup.gateway;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file helpers for the image cache.
 */
class IOUtilities {
	private static final int IO_BUFFER_SIZE = 4 * 1024;

	/**
	 * Copies until the input ends. Neither stream is closed.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * The path relative to the external storage directory. Nothing is created or checked.
	 */
	static File getExternalFile(String file) {
		return new File(Environment.getExternalStorageDirectory(), file);
	}
}
