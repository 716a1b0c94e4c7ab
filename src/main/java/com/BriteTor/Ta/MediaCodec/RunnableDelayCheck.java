/*
 * Polls a decoding data source every 100 ms while playback runs, comparing the latest audio and
 * video timestamps and recording the last ones seen; exceptions silently end a check or the loop.
 */
package com.BriteTor.Ta.MediaCodec;

import com.BriteTor.Ta.Main;

public class RunnableDelayCheck implements Runnable
{
	private int mChkCount = 0;
	private long mLastAudio = 0;
	private long mLastVideo = 0;
	private boolean mpsVideoReceiveStatus = false;
	private IDecodingDataSource dataSource;
	/**
	 * Returns this for chaining; must be set before run, since every check dereferences it.
	 */
	public RunnableDelayCheck setDataSourceListener(IDecodingDataSource ds)
	{
		dataSource = ds;
		return this;
	}
	public void setMpsVideoReceiveStatus(boolean sv)
	{
		mpsVideoReceiveStatus = sv;
	}
	private void doDelayCheck()
	{
		try
		{
			mChkCount++;
			// Without video reception, or when paused or audio-only, only audio timestamps are
			// tracked.
			if( !dataSource.isPausedVideoDecoding() && mpsVideoReceiveStatus
					&& !Main.getInstance().getSessionInfo().audioOnlyMode() )
			{
				if( dataSource.getLastAudioTime() == 0 || dataSource.getLastVideoTime() == 0 )
					return;

				// compare audio and video timestamps every 10 checks
				if( mChkCount >= 10 )
				{
					mChkCount = 0;
					// Positive means audio is ahead: audio 5000, video 2500 gives 2500, past both
					// thresholds, so mLastVideo updates.
					long diff = dataSource.getLastAudioTime() - dataSource.getLastVideoTime();
					if( Math.abs(diff) > 1000L )
					{
						if( diff > 0L )
						{
							if( diff >= 2000L )
							{
								if( mLastVideo != dataSource.getLastVideoTime() )
									mLastVideo = dataSource.getLastVideoTime();
							}
						}
						else
						{
							if( mLastAudio != dataSource.getLastAudioTime() )
								mLastAudio = dataSource.getLastAudioTime();
						}
					}
				}
			}
			else
			{
				if( dataSource.getLastAudioTime() == 0 )
					return;

				if( mLastAudio != dataSource.getLastAudioTime() )
				{
					// A fresh audio timestamp restarts the counter.
					mChkCount = 0;
					mLastAudio = dataSource.getLastAudioTime();
				}
				else if( mChkCount%(5*10) == 0 )
				{
				}
			}
		}
		catch( Exception ignored)
		{
		}
	}
	@Override
	public void run()
	{
		try
		{
			// Stops on playback end, interrupt, or InterruptedException from sleep.
			while (dataSource.isVideoAudioPlayRunning())
			{
				if(Thread.currentThread().isInterrupted()) break;
				Thread.sleep(100);
				doDelayCheck();
			}
		}
		catch (Exception ignored) {}
	}
}
