/*
 * Robolectric test of SoundVarianceDetector against the ShadowMediaRecorder stub, with the test
 * setting the stub's max amplitude and busy state. A steady quiet level must give no spike, and a
 * jump to a loud level must give a spike up but no spike down.
 */
package com.ixsavo.dynamicvolume;

import static com.cynolio.AppTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.cynolio.stubs.ShadowMediaRecorder;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SoundVarianceDetectorTest {

	@Test
	public void quietLevelGivesNoSpikeAndALoudOneASpikeUp() throws Exception {
		final AtomicInteger up = new AtomicInteger(), down = new AtomicInteger();
		// 300 is the quiet level; the later 20000 is the loud one.
		ShadowMediaRecorder.setMaxAmplitude(300);
		SoundVarianceDetector detector = new SoundVarianceDetector();
		// Stopped after it found the microphone busy, the detector hears on its next listening
		ShadowMediaRecorder.setBusy(true);
		detector.startListening(null);
		detector.stopListening();
		ShadowMediaRecorder.setBusy(false);
		detector.startListening(new SoundVarianceListener() {
			public void onSpikeUp() {
				up.incrementAndGet();
			}

			public void onSpikeDown() {
				down.incrementAndGet();
			}
		});
		try {
			// Each judgement of a full queue is logged under "#sound"
			waitFor(() -> ShadowLog.getLogsForTag("#sound").size() >= 3);
			// Three judgements at the quiet level, with no spike either way.
			assertEquals(0, up.get() + down.get());
			ShadowMediaRecorder.setMaxAmplitude(20000);
			waitFor(() -> up.get() > 0);
			assertEquals(0, down.get());
		} finally {
			// Stops listening even when an assertion fails, so the detector does not keep
			// listening after the test.
			detector.stopListening();
		}
	}
}
