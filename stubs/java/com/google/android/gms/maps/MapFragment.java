// Stand-in for Google Play services' MapFragment (maps), written from the app's callers
// (TouchableMapFragment / InfoFirstMapFragment): a framework Fragment whose view is the map's view;
// it makes one GoogleMap and hands it to every getMapAsync callback on the main Looper once its
// view exists (callbacks asked for earlier wait for the view).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap();
		}
		View view = map.createView(inflater.getContext());
		handOver();
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		// Any thread may call this here; the real getMapAsync must be called on the main thread
		// and throws IllegalStateException otherwise.
		waiting.add(callback);
		if (map != null) {
			handOver();
		}
	}

	private void handOver() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				while (!waiting.isEmpty()) {
					waiting.remove(0).onMapReady(map);
				}
			}
		});
	}
}
