package com.branevia.mobile.map.utils;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * FrameLayout that reports touch, release and long-press events to a listener.
 */
public class TouchableWrapper extends FrameLayout {
	/**
	 * The long-press delay follows the system long-press timeout.
	 */
	private static final long LONG_PRESS_THRESHOLD = ViewConfiguration.getLongPressTimeout();

	private Handler handler = new Handler();

	public interface OnTouchListener {
		void onTouch();
		void onLongTouch();
		void onRelease();
	}

	private OnTouchListener onTouchListener;

	public TouchableWrapper(Context context) {
		super(context);
	}

	public void setTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// With no listener, the event is not passed on to the children at all.
		if(onTouchListener == null) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// On touch down, post a delayed runnable that will detect a long press
				handler.postDelayed(mLongPressed, LONG_PRESS_THRESHOLD);
				onTouchListener.onTouch();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On touch up or cancel, simply remove the runnable in case the long press hasn't yet happened
				handler.removeCallbacks(mLongPressed);
				onTouchListener.onRelease();
				break;
		}
		// Children always receive the event after the listener has been notified, and their result
		// is returned.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Runs on the thread that created this view. It fires once per ACTION_DOWN unless ACTION_UP or
	 * ACTION_CANCEL removes it first.
	 */
	Runnable mLongPressed = new Runnable() {
		@Override
		public void run() {
			// Long press has been detected, so notify our listener
			if (onTouchListener != null) {
				onTouchListener.onLongTouch();
			}
		}
	};
}
