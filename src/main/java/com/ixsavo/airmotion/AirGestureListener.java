package com.ixsavo.airmotion;

public interface AirGestureListener {
	/**
	 * type is the raw direction read from the event, passed on unchanged.
	 */
	public void onGestureDetected(int type);
}
