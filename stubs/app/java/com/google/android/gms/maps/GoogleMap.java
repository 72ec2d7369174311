/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. Nothing is drawn from
 * map data: the map's text view shows the camera's place and each marker's title, position and icon.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	private final TextView _view;
	private CameraUpdate _camera;
	private final List<MarkerOptions> _markers = new ArrayList<MarkerOptions>();

	GoogleMap(TextView view) {
		_view = view;
	}

	public void animateCamera(CameraUpdate update) {
		_camera = update;
		show();
	}

	public void addMarker(MarkerOptions options) {
		_markers.add(options);
		show();
	}

	private void show() {
		StringBuilder text = new StringBuilder();
		int icon = 0;
		for (MarkerOptions marker : _markers) {
			text.append(marker.getTitle()).append('\n').append(marker.getPosition()).append('\n');
			if (marker.getIcon() != null) {
				icon = marker.getIcon().getResourceId();
			}
		}
		if (_camera != null) {
			text.append(_camera);
		}
		_view.setText(text);
		_view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
	}
}
