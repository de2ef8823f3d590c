package com.ixsavo.airmotion;

public interface AirGestureListener {
	/**
	 * direction is the raw direction read from the event, passed on unchanged.
	 */
	public void onGestureDetected(int direction);
}
