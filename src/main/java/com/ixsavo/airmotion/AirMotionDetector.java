/*
 * Listens for air-motion gestures through a "scontext" system service, which it reaches entirely
 * by reflection. startListening stores the callback, initializes the service with serviceValue and
 * registers one internal listener. For each event, that listener reads the direction from the
 * event's air-motion context and passes it on. stopListening unregisters the same listener with
 * the same value.
 */
package com.ixsavo.airmotion;

import android.content.Context;
import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextListener;

import java.lang.reflect.Method;

public class AirMotionDetector {
	private Context mContext;
	private AirGestureListener listener;
	/**
	 * Passed unchanged to the initialize, register and unregister calls, so all three name the
	 * same service type.
	 */
	private int serviceValue = 7;
	public static final int LEFT_TO_RIGHT = 1;
	public static final int RIGHT_TO_LEFT = 2;
	public static final int UP_TO_DOWN = 3;
	public static final int DOWN_TO_UP = 4;
	
	public AirMotionDetector(Context c){
		this.mContext = c;
	}
	
	/**
	 * Reports support only by whether the service exists; nothing is initialized here.
	 */
	public boolean isAirMotionSupported(){
		Object object = mContext.getSystemService("scontext");
		return object != null;
	}
	
	/**
	 * If the service is absent, the reflective calls throw inside the try and are only printed,
	 * but the callback stays stored.
	 */
	public void startListening(AirGestureListener airListener){
		this.listener = airListener;
		Object object = mContext.getSystemService("scontext");
		try {
			Method initializeMethod = object.getClass().getMethod("initializeSContextService", Integer.TYPE);
			initializeMethod.invoke(object, serviceValue);
			Method airMotionMethod = object.getClass().getMethod("registerListener", Class.forName("android.hardware.scontext.SContextListener"), Integer.TYPE);
			airMotionMethod.invoke(object, sContextListener, serviceValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopListening(){
		Object object = mContext.getSystemService("scontext");
		try {
			Method airMotionMethod = object.getClass().getMethod("unregisterListener", Class.forName("android.hardware.scontext.SContextListener"), Integer.TYPE);
			airMotionMethod.invoke(object, sContextListener, serviceValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private SContextListener sContextListener = new SContextListener(){
		@Override
		public void onSContextChanged(SContextEvent event) {
			// Events that arrive before a callback is set are dropped.
			if(listener != null){
				try {
					Method getContextMethod = event.getClass().getMethod("getAirMotionContext");
					Object airMotionContext = getContextMethod.invoke(event);
					Method getDirectionMethod = airMotionContext.getClass().getMethod("getDirection");
					int dir = (Integer)getDirectionMethod.invoke(airMotionContext);
					listener.onGestureDetected(dir);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
