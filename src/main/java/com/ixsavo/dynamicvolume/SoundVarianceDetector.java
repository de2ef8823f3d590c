/*
 * Watches microphone loudness for sudden changes. Every 150 ms a background thread reads the peak
 * amplitude and smooths it with an exponential moving average. It keeps the last 15 smoothed
 * values and, once they are full, compares each new value with their mean. When the adjusted
 * relative change is above 2, it calls onSpikeUp or onSpikeDown. Call startListening first and
 * stopListening to end the thread and free the recorder.
 */
package com.ixsavo.dynamicvolume;

import android.media.MediaRecorder;
import android.util.Log;

public class SoundVarianceDetector {
	/**
	 * Weight of the newest sample in the average; the old average keeps 0.4.
	 */
	private final double EMA_FILTER = 0.6;
	private SoundVarianceListener listener;
    private MediaRecorder mRecorder = null;
    private double mEMA = 0.0;
    private Thread runner;
    private volatile boolean keepRunning = false;
    private double[] queue = new double[15];
    int totalQueue = 0;
  
    private void start() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The audio itself is discarded; only getMaxAmplitude is read.
            mRecorder.setOutputFile("/dev/null"); 
            try {
				mRecorder.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed start is ignored. Later amplitude reads that throw then return 0.
			try {
				mRecorder.start();
			} catch (Exception e) {
			}
            mEMA = 0.0;
        }

    }

    private void stop() {
    	try {
    		if (mRecorder != null) {
    			// stop throws when the recorder never started; it is released all the same.
    			try {
    				mRecorder.stop();
    			} finally {
    				mRecorder.release();
    				mRecorder = null;
    			}
    		}
    	} catch (Exception e) {
			//silent
		}
    }

    private double getAmplitude() {
        double amplitude = 0;
        if (mRecorder != null)
            try {
				// getMaxAmplitude gives the peak since the previous call, scaled down by 2700; for
				// example, 5400 becomes 2.0.
				amplitude = (mRecorder.getMaxAmplitude()/2700.0);
			} catch (Exception e) {
			}
        return amplitude;
    }

    private double getAmplitudeEMA() {
        double amp =  getAmplitude();
        // Starting from 0, two samples of 2.0 give 1.2 and then 0.6·2 + 0.4·1.2 = 1.68.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }
    
    public void startListening(SoundVarianceListener soundListener){
    	this.listener = soundListener;
    	keepRunning = true;
    	// Samples of an earlier listening are not judged against.
    	totalQueue = 0;
    	start();
    	runner = new Thread(){
    		public void run(){
    			while(keepRunning && !isInterrupted()){
		    		try {
						Thread.sleep(150);
					} catch (Exception e) {
					}
	    			if(listener == null)
	    				break;
	    			double ampl = getAmplitudeEMA();
	    			addToQ(ampl);
	    			// The average already includes the newest value. Example: an average of 1.0
	    			// and a value of 3.5 give perc = 2.5.
	    			if(totalQueue >= queue.length){
	    				double avg = getQAverage();
	    				double dif = Math.abs(avg - ampl);
	    				double perc = dif/avg;
	    				if(ampl < avg)
	    					perc *= -1;
	    				// The magnitude shrinks by a tenth, so 2.5 becomes 2.25. That passes the
	    				// limit of 2, so onSpikeUp is called.
	    				perc-=Math.abs(perc)/10;
	    				if(Math.abs(perc)>2){
	    					if(perc < 0)
	    						listener.onSpikeDown();
	    					else
	    						listener.onSpikeUp();
	    				}
	    				Log.e("#sound", "dif: "+perc);
	    			}
    			}
    		}
    	};
    	runner.start();
    }
    
    public void stopListening(){
    	// The interrupt wakes the sleep, and clearing keepRunning ends the loop.
    	if(runner != null)
    		runner.interrupt();
    	keepRunning = false;
    	stop();
    }
    
    /**
     * The first 15 calls fill the slots in order. After that, each value shifts the others left,
     * dropping the oldest.
     */
    private void addToQ(double val){
		if(totalQueue > queue.length-1){
			for(int i=1;i<queue.length;i++){
				queue[i-1] = queue[i];
			}
			queue[queue.length-1] = val;
		} else {
			queue[totalQueue] = val;
			totalQueue++;
		}
	}
	
	private double getQAverage(){
		double total = 0;
		for(int i=0;i<queue.length;i++){
			total += queue[i];
		}
		// Always divides by all 15 slots, so it is called only once the queue is full.
		return total/queue.length;
	}
}
