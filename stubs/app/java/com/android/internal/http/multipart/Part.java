/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.Part, which no package serves
 * under this name. Each part hands itself on to httpmime: RestClient.postMultiPart calls addTo for
 * every part and sends the builder's entity as multipart/form-data.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class Part {

	/** Adds this part to the multipart body being built. */
	public abstract void addTo(MultipartEntityBuilder builder);
}
