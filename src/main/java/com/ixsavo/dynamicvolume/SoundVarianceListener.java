/*
 * Callbacks SoundVarianceDetector makes from its sampling thread on loudness jumps.
 */
package com.ixsavo.dynamicvolume;

public interface SoundVarianceListener {
	public void onSpikeUp();
	public void onSpikeDown();
}
