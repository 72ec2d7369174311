/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment. The map
 * renderer and Google's map servers are not here: the fragment's view is a plain text view in which
 * its GoogleMap shows what it was given (the camera's place and each marker's title and position).
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private GoogleMap _map;
	private final List<OnMapReadyCallback> _callbacks = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		_map = new GoogleMap(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		callBack();
	}

	/** Calls back with the map once the fragment's view exists. */
	public void getMapAsync(OnMapReadyCallback callback) {
		_callbacks.add(callback);
		if (getView() != null) {
			callBack();
		}
	}

	private void callBack() {
		while (!_callbacks.isEmpty()) {
			_callbacks.remove(0).onMapReady(_map);
		}
	}
}
