/*
 * Wraps a heap ByteBuffer with a tag and an optional owning pool, so whoever holds the buffer can
 * hand it back for reuse by calling releaseBuffer when done.
 */
package com.BriteTor.Ta.Utils;

import java.nio.ByteBuffer;

public class ManagedByteBuffer
{
    public ManagedByteBuffer(byte[] buffer)
    {
        mBuffer = ByteBuffer.wrap(buffer);
    }

    public ManagedByteBuffer(String tag, int capacity, ManagedByteBufferPool owner)
    {
        mTag = tag;
        mBuffer = ByteBuffer.allocate(capacity);
        mOwner = owner;
    }

    /**
     * Clears position and limit, not the bytes; a buffer made by the wrapping constructor has no
     * owner and is only cleared.
     */
    public void releaseBuffer()
    {
        mBuffer.clear();

        if (mOwner != null)
        {
            mOwner.returnBuffer(this);
        }

    }

    public ByteBuffer buffer()
    {
        return mBuffer;
    }

    public byte[] bytes()
    {
        // Returns the whole backing array over its full capacity, whatever the current position or
        // limit.
        return mBuffer.array();
    }

    public String tag()
    {
        return mTag;
    }

    private ByteBuffer mBuffer;
    private String mTag = "noname";
    private ManagedByteBufferPool mOwner = null;
}
