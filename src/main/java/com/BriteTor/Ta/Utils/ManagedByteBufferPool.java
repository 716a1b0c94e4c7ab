/*
 * Keeps a thread-safe queue of fixed-size ManagedByteBuffers, filled with initialCount buffers at
 * construction. borrowBuffer takes one from the queue or makes a new one when the queue is empty.
 * returnBuffer, reached through ManagedByteBuffer.releaseBuffer, puts it back. Every buffer made
 * here is owned by this pool, and nothing in the shown code removes buffers from the queue, so it
 * grows to the largest number ever out at once.
 */
package com.BriteTor.Ta.Utils;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ManagedByteBufferPool {

    static final String TAG = "ManagedByteBufferPool";

    public ManagedByteBufferPool(String name, int bufferSize, int initialCount, int expirationThreshold, long expirationPeriodMilli) {
        mQueueName = name;
        mBufferSize = bufferSize;

        initialize(bufferSize, initialCount);
    }

    @Override
    public void finalize() {

        shutdown();
        Log.i(TAG, "Buffer pool " + mQueueName + " destoryed.");

    }


    protected void initialize(int bufferSize, int initialCount) {

        mPool = new ConcurrentLinkedQueue<>();

        for (int i = 0; i < initialCount; i++) {
            ManagedByteBuffer buffer = createBuffer();
            mPool.add(buffer);
        }

    }

    public void shutdown() {
    }

    /**
     * Synchronized so that borrowers racing on an empty queue don't lose counter updates; tags run
     * "name 1", "name 2", and so on.
     */
    private synchronized ManagedByteBuffer createBuffer() {
        mTotalManagedQueueSize++;

        return new ManagedByteBuffer(mQueueName + " " + ++mCreated, mBufferSize, ManagedByteBufferPool.this);
    }

    public ManagedByteBuffer borrowBuffer() {
        ManagedByteBuffer buffer = mPool.poll();
        if (buffer == null) {
            buffer = createBuffer();
        }
        return buffer;
    }

    public void returnBuffer(ManagedByteBuffer buffer) {
        if (buffer == null)
            return;

        mPool.offer(buffer);
    }


    protected ConcurrentLinkedQueue<ManagedByteBuffer> mPool = null;
    private int mTotalManagedQueueSize = 0;
    private int mBufferSize = 0;
    private int mCreated = 0;
    private String mQueueName;
}
