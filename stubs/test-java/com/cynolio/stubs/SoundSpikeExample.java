// Example caller of com.ixsavo.dynamicvolume.SoundVarianceDetector, a library class of this project that no screen
// calls: it starts listening, lets the microphone stand-in (ShadowMediaRecorder) hear a quiet level for a few
// seconds and then a loud one, prints each spike the listener reports, and stops listening. Run it with the
// README's command.
package com.cynolio.stubs;

import com.ixsavo.dynamicvolume.SoundVarianceDetector;
import com.ixsavo.dynamicvolume.SoundVarianceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundSpikeExample {

	@Test
	public void listen() throws Exception {
		final int[] level = { 300 };
		ShadowMediaRecorder.setMaxAmplitude(level[0]);
		SoundVarianceDetector detector = new SoundVarianceDetector();
		detector.startListening(new SoundVarianceListener() {
			public void onSpikeUp() {
				System.out.println("spike up (level " + level[0] + ")");
			}

			public void onSpikeDown() {
				System.out.println("spike down (level " + level[0] + ")");
			}
		});
		int[][] steps = { { 300, 4 }, { 20000, 2 } };
		for (int[] step : steps) {
			System.out.println("level " + step[0] + " for " + step[1] + " s");
			level[0] = step[0];
			ShadowMediaRecorder.setMaxAmplitude(step[0]);
			Thread.sleep(step[1] * 1000L);
		}
		detector.stopListening();
		System.out.println("stopped");
	}
}
