// Stand-in for the device maker's context-sensor event (outside code that can't be had here): it
// carries one air-motion reading.
package android.hardware.scontext;

public class SContextEvent {

	private final AirMotionContext airMotionContext;

	public SContextEvent(AirMotionContext airMotionContext) {
		this.airMotionContext = airMotionContext;
	}

	public AirMotionContext getAirMotionContext() {
		return airMotionContext;
	}
}
