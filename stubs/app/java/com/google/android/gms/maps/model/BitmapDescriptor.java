/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: the
 * drawable resource a marker is drawn with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int _resourceId;

	BitmapDescriptor(int resourceId) {
		_resourceId = resourceId;
	}

	public int getResourceId() {
		return _resourceId;
	}
}
