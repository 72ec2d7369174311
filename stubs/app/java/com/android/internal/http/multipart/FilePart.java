/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.FilePart: a file sent as
 * application/octet-stream under its own file name, handed on to httpmime as a binary body.
 */
package com.android.internal.http.multipart;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FilePart extends Part {

	private final String _name;
	private final File _file;

	/** Throws FileNotFoundException when the file is not a readable plain file. */
	public FilePart(String name, File file) throws FileNotFoundException {
		if (!file.isFile() || !file.canRead()) {
			throw new FileNotFoundException(file.getPath());
		}
		_name = name;
		_file = file;
	}

	@Override
	public void addTo(MultipartEntityBuilder builder) {
		builder.addBinaryBody(_name, _file, ContentType.APPLICATION_OCTET_STREAM, _file.getName());
	}
}
