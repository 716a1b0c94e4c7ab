/*
 * Keeps process-wide audio state in one lazily created instance: the input and output gain
 * controllers, one listener for output level changes, and two clocks for capture and playback
 * position. Each clock stores the last position it was given and the elapsed-realtime moment it
 * was given. Its getter adds the time passed since that moment, so the position keeps advancing
 * between updates. A setter should run before the matching getter. Until then the capture clock
 * reports time since boot or since InitCaptureTime, and the play clock reports -1.
 */
package com.BriteTor.Ta.MainSingleton;

import android.os.SystemClock;

import com.BriteTor.Ta.AudioController;

public class AudioControllerManager {
	/**
	 * The holder class is initialized by the JVM only on the first getInstance call, which creates
	 * the single instance lazily and once.
	 */
	private static class AudioControllerManagerHolder {
		public static final AudioControllerManager instance = new AudioControllerManager();
	}
	
	private AudioController.GainControlImplementor audioInputController_ = null;
	private AudioController.GainControlImplementor audioOutputController_ = null;
	private AudioControllerManager() {
	}
	public static AudioControllerManager getInstance() { return AudioControllerManagerHolder.instance; }
	public AudioController.GainControlImplementor getAudioInputController() {return audioInputController_;}
	public void setAudioInputController(AudioController.GainControlImplementor controller) {audioInputController_ = controller;}
	public AudioController.GainControlImplementor getAudioOutputController() {return audioOutputController_;}
	public void setAudioOutputController(AudioController.GainControlImplementor controller) {audioOutputController_ = controller;}

	public static interface AudioListener
	{
		public void onAudioOutputLevelChanged(int level, final int sharedLevel);
	}
	private AudioListener audioListener = null;
	public AudioListener getAudioListener() { return audioListener; }
	public void setAudioListener(AudioListener listener) { audioListener = listener; }
	
	private long mlCurrentCaptureTime = 0;
	private long mlLastSetAudioCaptureTime = 0;
	/**
	 * Starts at -1 so GetCurrentPlayTime can tell "never set" apart from a real position of 0.
	 */
	private long mlCurrentPlayTime = -1;
	private long mlLastSetAudioPlayTime = 0;
	/**
	 * Moves only the capture anchor and leaves the stored position as it is, so the capture clock
	 * restarts counting from its current base.
	 */
	public synchronized void InitCaptureTime()
	{
		mlLastSetAudioCaptureTime = SystemClock.elapsedRealtime();
	}
	/**
	 * The position is extrapolated. For example, if 5000 is set when elapsedRealtime is 100000, a
	 * call at 100250 returns 5250.
	 */
	public synchronized long GetCurrentCaptureTime()
	{
		long ret = SystemClock.elapsedRealtime() - mlLastSetAudioCaptureTime;
		return mlCurrentCaptureTime + ret;
	}
	public void SetAudioCaptureTime(long aCurrTime)
	{
		// A negative time is ignored, so the previous position and anchor stay in effect.
		if ( aCurrTime < 0 ) {
			return;
		}
		synchronized (this) {
			mlCurrentCaptureTime = aCurrTime;
			mlLastSetAudioCaptureTime = SystemClock.elapsedRealtime();
		}
	}
	
	public void SetPlayTime(long aCurrTime)
	{
		if ( aCurrTime < 0 ) {
			return;
		}
		synchronized (this) {
			mlCurrentPlayTime = aCurrTime;
			mlLastSetAudioPlayTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Uses the same extrapolation as the capture clock once a non-negative play time has been set.
	 */
	public long GetCurrentPlayTime()
	{
		synchronized (this) {
			// -1 means no play time has been set yet
			if ( mlCurrentPlayTime == -1 ) {
				return -1;
			}
			long ret = SystemClock.elapsedRealtime() - mlLastSetAudioPlayTime;
			return mlCurrentPlayTime + ret;
		}
	}
}
