// Stand-in for the device maker's air-motion reading (outside code that can't be had here): the
// direction of a hand wave, 1 left to right, 2 right to left, 3 up to down, 4 down to up.
package android.hardware.scontext;

public class AirMotionContext {

	private final int direction;

	public AirMotionContext(int direction) {
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}
}
