/*
 * Shows one location on a Google map, taken from the launching intent's extras "lat", "long",
 * "address" and "city". Missing connectivity only triggers a toast; the map still loads. Once the
 * fragment's map is ready, the camera zooms to the point at level 14 and a pushpin marker is
 * added, titled with the address and the city.
 */
package com.zalrotec.meetup.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrotec.meetup.R;
import com.zalrotec.meetup.gateway.NetworkUtil;

public class MapViewerActivity extends BaseFragmentActivity {
	
	@Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
        setContentView(R.layout.mapviewer);
		if(!NetworkUtil.hasNetworkConnectivity(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), R.string.loadNoInternet, Toast.LENGTH_SHORT).show();
		}

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		
		mapFragment.getMapAsync(new OnMapReadyCallback()  {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				Bundle extras = getIntent().getExtras();
				
				// Bundle.getDouble returns 0.0 for a missing key, so absent coordinates place the
				// marker at latitude 0, longitude 0.
				double _latitude = extras.getDouble("lat");
				double _longitude = extras.getDouble("long");
				LatLng gp = new LatLng(_latitude, _longitude);
				
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gp, 14));
				
				String address = extras.getString("address");
				String city = extras.getString("city");
	
				googleMap.addMarker(
						new MarkerOptions()
								.title(address + "\r\n" + city)
								.position(gp)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin)));
				
			}           
		});
	}
}
