// Stand-in for the device maker's "scontext" sensor service object (outside code that can't be had
// here), which the app reaches by reflection. The sensor is a device: a run registers an instance
// as the "scontext" system service and calls sendAirMotion(direction) to wave a hand over it.
package android.hardware.scontext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SContextManager {

	/**
	 * The service type the app asks for air motion.
	 */
	public static final int TYPE_AIR_MOTION = 7;

	private final Set<Integer> initialized = new HashSet<Integer>();
	private final List<SContextListener> airMotionListeners = new ArrayList<SContextListener>();

	public synchronized void initializeSContextService(int type) {
		initialized.add(type);
	}

	/**
	 * Only an initialized air-motion service takes listeners; returns whether the listener was taken.
	 */
	public synchronized boolean registerListener(SContextListener listener, int type) {
		if (type != TYPE_AIR_MOTION || !initialized.contains(type)) {
			return false;
		}
		if (!airMotionListeners.contains(listener)) {
			airMotionListeners.add(listener);
		}
		return true;
	}

	public synchronized void unregisterListener(SContextListener listener, int type) {
		if (type == TYPE_AIR_MOTION) {
			airMotionListeners.remove(listener);
		}
	}

	/**
	 * Delivers one air-motion event to every registered listener, on the calling thread.
	 */
	public void sendAirMotion(int direction) {
		List<SContextListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<SContextListener>(airMotionListeners);
		}
		SContextEvent event = new SContextEvent(new AirMotionContext(direction));
		for (SContextListener listener : listeners) {
			listener.onSContextChanged(event);
		}
	}
}
