/*
 * Keeps process-wide free lists of reusable byte and short buffers for video, audio conversion and
 * NAL unit data, each in a lock-free queue. Callers acquire a buffer, pooled when one is available
 * or newly allocated otherwise, and release it after use. Only the video and stereo audio queues
 * are capped at MAX_POOL_SIZE; the rest grow with every release. NAL unit buffers are sorted into
 * fixed-size buckets so one array can serve later requests of any smaller size.
 */
package com.BriteTor.Ta.Threading

import java.io.ByteArrayOutputStream
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

object BufferPool {
    private const val MAX_POOL_SIZE = 50

    private val videoPool: Queue<ByteArrayOutputStream> = ConcurrentLinkedQueue()
    private val audioPool: Queue<ShortArray> = ConcurrentLinkedQueue()
    private val stereoAudioPool: Queue<ByteArrayOutputStream> = ConcurrentLinkedQueue()

    fun acquireVideoPool(): ByteArrayOutputStream {
        // Pooled streams are reset here so the caller starts with an empty stream; the stereo pool
        // resets on release instead.
        return videoPool.poll()?.apply { reset() } ?: ByteArrayOutputStream(120_000)
    }

    fun releaseVideoPool(stream: ByteArrayOutputStream) {
        if (videoPool.size < MAX_POOL_SIZE) videoPool.offer(stream)
    }

    fun initializeAudioPool() {
        audioPool.clear()
    }

    /**
     * A pooled array is returned whatever its length, so size only applies to new allocations and
     * callers cannot rely on the length matching size; the three conversion pools below behave the
     * same way.
     */
    fun acquireAudioPool(size: Int): ShortArray {
        return audioPool.poll() ?: ShortArray(size)
    }

    fun releaseAudioPool(buf: ShortArray) {
        audioPool.offer(buf)
    }

    fun initializeStereoAudioPool() {
        stereoAudioPool.clear()
    }

    fun acquireStereoAudioPool(): ByteArrayOutputStream {
        return stereoAudioPool.poll() ?: ByteArrayOutputStream(200)
    }

    fun releaseStereoAudioPool(buf: ByteArrayOutputStream) {
        if (stereoAudioPool.size < MAX_POOL_SIZE) {
            buf.reset()
            stereoAudioPool.offer(buf)
        }
    }

    private val shortToBytePool: Queue<ByteArray> = ConcurrentLinkedQueue()
    private val byteToShortPool: Queue<ShortArray> = ConcurrentLinkedQueue()
    private val monoToStereoPool: Queue<ByteArray> = ConcurrentLinkedQueue()

    private fun initializeShortToBytePool() {
        shortToBytePool.clear()
    }

    fun acquireShortToBytePool(size: Int): ByteArray {
        return shortToBytePool.poll() ?: ByteArray(size)
    }
    fun releaseShortToBytePool(buf: ByteArray): Boolean {
        // offer on a ConcurrentLinkedQueue never refuses an element, so this returns true.
        return shortToBytePool.offer(buf)
    }
    private fun initializeByteToShortPool() {
        byteToShortPool.clear()
    }
    fun acquireByteToShortPool(size: Int): ShortArray {
        return byteToShortPool.poll() ?: ShortArray(size)
    }
    fun releaseByteToShortPool(buf: ShortArray): Boolean {
        return byteToShortPool.offer(buf)
    }
    private fun initializeMonoToStereoPool() {
        monoToStereoPool.clear()
    }
    fun acquireMonoToStereoPool(size: Int): ByteArray {
        return monoToStereoPool.poll() ?: ByteArray(size)
    }
    fun releaseMonoToStereoPool(buf: ByteArray): Boolean {
        return monoToStereoPool.offer(buf)
    }


    private const val SIZE16 = 16000
    private const val SIZE32 = 32000
    private const val SIZE64 = 64000
    private const val SIZE128 = 128000
    private const val SIZE256 = 256000
    private const val SIZE512 = 512000

    private val nalUnitPool: Queue<ByteArray> = ConcurrentLinkedQueue()

    private val nalUnitPool16: Queue<ByteArray> = ConcurrentLinkedQueue()
    private val nalUnitPool32: Queue<ByteArray> = ConcurrentLinkedQueue()
    private val nalUnitPool64: Queue<ByteArray> = ConcurrentLinkedQueue()
    private val nalUnitPool128: Queue<ByteArray> = ConcurrentLinkedQueue()
    private val nalUnitPool256: Queue<ByteArray> = ConcurrentLinkedQueue()
    private val nalUnitPool512: Queue<ByteArray> = ConcurrentLinkedQueue()

    /**
     * Lists all seven NAL queues so release can clear them in one pass.
     */
    private val nalUnitQueueList = listOf(nalUnitPool,
        nalUnitPool16,
        nalUnitPool32,
        nalUnitPool64,
        nalUnitPool128,
        nalUnitPool256,
        nalUnitPool512)

    /**
     * Buckets in ascending order; acquireNalUnitPool takes the first one whose size exceeds the
     * request.
     */
    private val pools = listOf(
        SIZE16 to nalUnitPool16,
        SIZE32 to nalUnitPool32,
        SIZE64 to nalUnitPool64,
        SIZE128 to nalUnitPool128,
        SIZE256 to nalUnitPool256,
        SIZE512 to nalUnitPool512
    )

    fun acquireNalUnitPool(size: Int): ByteArray {
        // The comparison is strict: a request of 20000, or exactly 16000, maps to the 32000
        // bucket, and anything from 512000 up falls to nalUnitPool at its exact size.
        val pool = pools.firstOrNull { size < it.first }?.second ?: nalUnitPool
        val poolSize = pools.firstOrNull { size < it.first }?.first ?: size
        // Bucket queues only ever receive arrays of their exact bucket length, so the check passes
        // there; in nalUnitPool a polled array shorter than size is dropped, not requeued, and a
        // new one is allocated.
        return pool.poll()?.takeIf { it.size >= size } ?: ByteArray(poolSize)
    }

    fun releaseNalUnitPool(buf: ByteArray) {
        // Routing by exact length sends bucket-sized arrays back to their bucket; any other
        // length, such as 600000, goes to nalUnitPool.
        when (buf.size) {
            SIZE16 -> nalUnitPool16.offer(buf)
            SIZE32 -> nalUnitPool32.offer(buf)
            SIZE64 -> nalUnitPool64.offer(buf)
            SIZE128 -> nalUnitPool128.offer(buf)
            SIZE256 -> nalUnitPool256.offer(buf)
            SIZE512 -> nalUnitPool512.offer(buf)
            else -> nalUnitPool.offer(buf)
        }
    }

    fun clearAudioExchangePool() {
        initializeShortToBytePool()
        initializeByteToShortPool()
        initializeMonoToStereoPool()
    }

    fun release() {
        videoPool.clear()
        audioPool.clear()
        stereoAudioPool.clear()
        shortToBytePool.clear()
        byteToShortPool.clear()
        monoToStereoPool.clear()
        nalUnitQueueList.forEach {
            it.clear()
        }
    }
}
