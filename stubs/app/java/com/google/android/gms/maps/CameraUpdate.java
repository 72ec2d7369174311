/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: where the camera
 * goes and how far it zooms.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng _target;
	private final float _zoom;

	CameraUpdate(LatLng target, float zoom) {
		_target = target;
		_zoom = zoom;
	}

	@Override
	public String toString() {
		return "camera: " + _target + " zoom " + _zoom;
	}
}
