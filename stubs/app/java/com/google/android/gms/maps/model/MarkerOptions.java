/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions.
 */
package com.google.android.gms.maps.model;

/**
 * Only the title, position and icon are kept. Google's MarkerOptions also carries a snippet,
 * anchor, alpha, rotation, visibility, draggability and further settings.
 */
public final class MarkerOptions {

	private String _title;
	private LatLng _position;
	private BitmapDescriptor _icon;

	public MarkerOptions title(String title) {
		_title = title;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		_position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		_icon = icon;
		return this;
	}

	public String getTitle() {
		return _title;
	}

	public LatLng getPosition() {
		return _position;
	}

	public BitmapDescriptor getIcon() {
		return _icon;
	}
}
