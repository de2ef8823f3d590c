// Stand-in for the device maker's context-sensor listener (outside code that can't be had here).
package android.hardware.scontext;

public interface SContextListener {
	void onSContextChanged(SContextEvent event);
}
