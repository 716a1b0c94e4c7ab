/*
 * A Java wrapper around a native jitter buffer, identified by the long handle that createJitter
 * returns. Each public method forwards to its native counterpart and passes that handle. finalize
 * releases the handle and sets it to 0. get wraps the caller's buffer and length in an OutData
 * object, which the native side fills; the native return value is kept in ret.
 */
package com.BriteTor.Ta;

public class TFXAudioJitter
{
	public class OutData
	{
		public byte[] data		= null;
		public int length		= 0;
		public long timestamp	= 0l;
		public int ret			= 0;
	}

	private static final String TAG = "TFXAudioJitter";

	private long context_ = 0;

	public TFXAudioJitter(int cacheSize)
	{
		context_ = createJitter(cacheSize);
	}

	@Override public void finalize()
	{
		try
		{
			releaseJitter(context_);
			context_ = 0;
		}
		finally
		{
			try
			{
				super.finalize();
			}
			catch (Throwable throwable)
			{
				throwable.printStackTrace();
			}
		}
	}

	public void put(byte[] data, int length, long timestamp, int offset)
	{
		put(context_, data, length, timestamp, offset);
	}

	public OutData get(byte[] out, int outLen)
	{
		// The caller's array is passed on without copying, so the native side writes into out
		// itself.
		OutData outData	= new OutData();
		outData.data	= out;
		outData.length	= outLen;
		outData.ret		= get(context_, outData);

		return outData;
	}

	public boolean enableGet()
	{
		return enableGet(context_) != 0;
	}

	public void updateDelay()
	{
		updateDelay(context_);
	}

	public void tick()
	{
		tick(context_);
	}

	private native long createJitter(int cacheSize);
	private native void releaseJitter(long client);
	private native void put(long client, byte[] data, int length, long timestamp, int offset);
	private native int get(long client, OutData out);					// return 값은 OutData.ret 값으로 대체
	private native int enableGet(long client);
	private native void updateDelay(long client);
	private native void tick(long client);
}
