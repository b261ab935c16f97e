// Stand-in for Google Play services' GoogleMap (maps), written from the app's callers
// (InfoFirstMapFragment, IFRoutePlanner, TrackingMessage) and android-maps-utils' MarkerManager
// (addMarker and the listener interfaces it implements). It keeps the markers, lines, camera,
// UiSettings, my-location flag and listeners, and calls the listeners when the camera moves or a
// marker is tapped. Nothing is drawn: its view is an empty FrameLayout whose drags pan the camera.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	/** Length of animateCamera without a duration, in ms. */
	static final int ANIMATION_MS = 300;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraMoveStartedListener {
		int REASON_GESTURE = 1;
		int REASON_DEVELOPER_ANIMATION = 3;

		void onCameraMoveStarted(int reason);
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private boolean myLocationEnabled;
	private OnMarkerClickListener markerClickListener;
	private OnCameraMoveStartedListener moveStartedListener;
	private OnCameraIdleListener idleListener;
	private View view;
	private Runnable animation;
	private CancelableCallback animationCallback;

	GoogleMap() {
	}

	/** The map's view, made by MapFragment.onCreateView; its size is the map's size. */
	View createView(Context context) {
		view = new MapArea(context);
		return view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Like the real map, refuses the my-location layer without a location permission. */
	public void setMyLocationEnabled(boolean enabled) {
		Context context = view.getContext();
		if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
		myLocationEnabled = enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		moveStartedListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		idleListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(polylines, options);
		polylines.add(polyline);
		return polyline;
	}

	/** Moves the camera at once: move-started (developer), then idle. */
	public void moveCamera(CameraUpdate update) {
		CameraPosition to = update.resolve(view.getWidth(), view.getHeight());
		stopAnimation();
		// Listeners run inside this call here, so onCameraIdle comes before moveCamera returns;
		// the real map reports them later on the main thread.
		moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
		camera = to;
		idle();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, ANIMATION_MS, null);
	}

	/**
	 * Move-started (developer) now; after durationMs on the main Looper the camera is at the
	 * update's position, then idle and callback.onFinish. stopAnimation ends it early.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		final CameraPosition to = update.resolve(view.getWidth(), view.getHeight());
		stopAnimation();
		moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
		animationCallback = callback;
		// The camera jumps at the end: until then getCameraPosition keeps the start, with none of
		// the real map's in-between positions. A durationMs of zero or less is taken here, though
		// the real map throws IllegalArgumentException for it.
		animation = new Runnable() {
			@Override
			public void run() {
				CancelableCallback finished = animationCallback;
				animation = null;
				animationCallback = null;
				camera = to;
				idle();
				if (finished != null) {
					finished.onFinish();
				}
			}
		};
		handler.postDelayed(animation, durationMs);
	}

	/** Ends a running animation where the camera is: idle, then the callback's onCancel. */
	public void stopAnimation() {
		if (animation != null) {
			CancelableCallback cancelled = animationCallback;
			handler.removeCallbacks(animation);
			animation = null;
			animationCallback = null;
			idle();
			if (cancelled != null) {
				cancelled.onCancel();
			}
		}
	}


	private void moveStarted(int reason) {
		if (moveStartedListener != null) {
			moveStartedListener.onCameraMoveStarted(reason);
		}
	}

	private void idle() {
		if (idleListener != null) {
			idleListener.onCameraIdle();
		}
	}

	/** The map's view: a one-finger drag pans the camera while gestures are enabled. */
	private final class MapArea extends FrameLayout {
		private float lastX;
		private float lastY;
		private boolean dragging;

		MapArea(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (!uiSettings.gesturesEnabled) {
				return false;
			}
			// Only one-finger pans are handled; pinch, double-tap and fling, which zoom or move
			// the real map, do nothing here.
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					stopAnimation();
					dragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!dragging) {
						dragging = true;
						moveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
					}
					// The point under the finger stays under it: the centre moves the other way.
					Point centre = new Point(Math.round(getWidth() / 2f - (event.getX() - lastX)),
							Math.round(getHeight() / 2f - (event.getY() - lastY)));
					camera = new CameraPosition(getProjection().fromScreenLocation(centre), camera.zoom);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (dragging) {
						dragging = false;
						idle();
					}
					break;
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
	}
}
