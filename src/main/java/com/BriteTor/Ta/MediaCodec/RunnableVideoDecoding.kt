/*
 * Reassembles incoming video packets into whole frames and feeds them to a MediaCodec decoder that
 * renders to outputSurface. inputAssembleWorker decrypts each packet's payload in place and groups
 * packets by media time in a sorted map. When a frame completes, it is offered to a bounded queue.
 * run(), on its own thread, polls that queue, builds the decoder from the first frame that has
 * data, and then decodes each later frame. The map is guarded by synchronizing on itself. The
 * last-popped timing fields are written by both paths without a lock. stop() clears the timing
 * state and releases the decoder.
 */
package com.BriteTor.Ta.MediaCodec

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import android.view.Surface

import com.BriteTor.Ta.Crypto.SeedXHelper
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Extensions.main
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.LostPacketListener
import com.BriteTor.Ta.MainSingleton.StatInfo
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.VAPlayMPS
import com.BriteTor.Ta.VAPlayVideoPacketAssemble

import java.nio.ByteBuffer
import java.util.TreeMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

class RunnableVideoDecoding(val dataSource: IDecodingDataSource) : Runnable, LostPacketListener {
    private var mLastPoppedAssembleTs: Long = 0
    private var mLastPoppedUserTime: Long = 0
    private var mLastPoppedGenTime: Long = 0
    private var mUserTimeStart: Long = 0
    /**
     * Keyed by media time, so firstEntry is always the frame with the smallest timestamp still
     * being collected.
     */
    private val mMapVideoAssemble: TreeMap<Long, VAPlayVideoPacketAssemble> = TreeMap()

    /**
     * Holds at most 30 frames. offer returns false and drops the frame when the queue is full.
     */
    private val mQueueAssembleForDecoding: BlockingQueue<VAPlayVideoPacketAssemble> = ArrayBlockingQueue(30)

    /**
     * Set at construction, so the first key-frame request can go out only after 3000 ms have
     * passed.
     */
    private var mLatestKeyFrameRequestTime: Long
    private var frameInterval: Long = 0

    private var mDelayedPackets = 0
    var cumLostPackets = 0
    var lastIndexReceived = 0
    var firstPacketReceived = false

    private var firstKeyFrameReceiveDelegate: VAPlayMPS.VAPlayMPSFirstKeyFrameReceiveDelegate? = null
    var outputSurface: Surface? = null

    var receiveFirstIDRFrame = false
    var restartMPSVideoReceive = false

    private var frameCount = 0
    private var decoder: MediaCodec? = null

    init {
        mLatestKeyFrameRequestTime = SystemClock.elapsedRealtime()
    }

    fun setVAPlayMPSFirstKeyFrameReceiveDelegate(delegate: VAPlayMPS.VAPlayMPSFirstKeyFrameReceiveDelegate?) {
        firstKeyFrameReceiveDelegate = delegate
    }

    /**
     * Stores the loss counters reported back by an assemble and pushes them, together with the
     * count of late packets dropped, to StatInfo.
     */
    override fun setCalNumOfLostPacket(lastIndexReceived: Int, cumLostPackets: Int, firstPacketReceived: Boolean) {
        this.lastIndexReceived = lastIndexReceived
        this.cumLostPackets = cumLostPackets
        this.firstPacketReceived = firstPacketReceived

        StatInfo.getInstance().addDecodingInfo(this.cumLostPackets, mDelayedPackets)
    }

    override fun run() {
        try {
            // create the decoder from the first frame that carries data
            while (decoder == null) {
                // The frame polled here is used only to configure the decoder and is never queued
                // for decoding itself.
                val assemble = mQueueAssembleForDecoding.poll()
                if (assemble == null) {
                    Thread.sleep(1)
                    continue
                }

                val frameData = assemble.getVideoFrame()
                if (frameData == null) {
                    continue
                }

                val decoderInfo = TMediaCodecManager.getInstance().bestDecoderInfo

                val buffer = frameData.buffer
                if (buffer != null) {
                    val codec = MediaCodec.createByCodecName(decoderInfo.mMediaCodecInfo.name)

                    val format = MediaFormat.createVideoFormat(
                            decoderInfo.mMimeType, frameData.width, frameData.height)

                    // The whole first frame is copied into a fresh buffer and flipped to position
                    // 0, so the codec reads it as csd-0 codec configuration data.
                    val byteBufferCSD000 = ByteBuffer.allocate(frameData.bufferSize.toInt())
                    byteBufferCSD000.put(buffer)
                    byteBufferCSD000.flip()

                    format.setByteBuffer("csd-0", byteBufferCSD000)
                    codec.configure(format, outputSurface, null, 0)
                    codec.start()
                    decoder = codec
                }
                // This pause runs even after the decoder is created, so the setup loop ends at
                // most 1 ms later.
                Thread.sleep(1)
            }

            // Runs until interrupted. An interrupt during sleep raises InterruptedException, which
            // is caught below and ends the thread.
            while (!Thread.currentThread().isInterrupted) {
                val assemble = mQueueAssembleForDecoding.poll()
                if (assemble == null) {
                    Thread.sleep(1)
                    continue
                }

                // If stop() has cleared the decoder, polled frames are discarded. Updating the
                // last-popped media time makes inputAssembleWorker drop packets that are not newer
                // than the frame just taken.
                decoder?.run {
                    mLastPoppedAssembleTs = assemble.mediaTime
                    mLastPoppedUserTime = SystemClock.elapsedRealtime() - mUserTimeStart
                    mLastPoppedGenTime = assemble.generateTime

                    doDecodingFromVideoFrameData(assemble)
                }
            }
        } catch (e: InterruptedException) {
            Log.e(nameTag, "RunnableVideoDecoding::runAsync() - InterruptedException : $e")
        } catch (e: Exception) {
            Log.e(nameTag, "RunnableVideoDecoding::runAsync() exception.", e)
        }
    }

    fun getFrameCountAndReset(): Int {
        val res = frameCount
        frameCount = 0
        return res
    }

    /**
     * Key frames are scanned for a NAL unit of type 5 before the pause check, so
     * receiveFirstIDRFrame can be set even while decoding is paused.
     */
    private fun doDecodingFromVideoFrameData(p: VAPlayVideoPacketAssemble) {
        val frameData = p.getVideoFrame()
        frameData?.run {
            if (isKeyframe) {
                val nalList = nalUnits
                if (nalList.isEmpty()) {
                    return
                }

                for (i in nalList) {
                    if (!receiveFirstIDRFrame && i.type() == 5) {
                        receiveFirstIDRFrame = true
                        dataSource.setLastVideoTime(mediaTime)
                    }
                }
            }

            if (dataSource.isPausedVideoDecoding()) {
                return
            }

            decoder?.let { codec ->
                val inputBufferId = codec.dequeueInputBuffer(-1)
                if (inputBufferId >= 0) {
                    val inputBuffer = codec.getInputBuffer(inputBufferId)
                    if (inputBuffer != null) {
                        inputBuffer.clear()

                        val buffer = frameData.buffer
                        if (buffer != null) {
                            inputBuffer.put(buffer)
                        }

                        // Every frame is queued with presentation time 0 and no flags. Its length
                        // comes from bufferSize, not from how many bytes were put.
                        codec.queueInputBuffer(
                                inputBufferId, 0, bufferSize.toInt(), 0, 0)
                    }
                }
            }

            decoder?.run {
                // A timeout of 0 means at most one ready output buffer is released per input
                // frame. Passing true renders it to the configured surface.
                val outputBufferId = dequeueOutputBuffer(MediaCodec.BufferInfo(), 0)
                if (outputBufferId >= 0) {
                    releaseOutputBuffer(outputBufferId, true)

                    // first key frame rendered after a restart
                    if (restartMPSVideoReceive && isKeyframe) {
                        restartMPSVideoReceive = false
                        firstKeyFrameReceiveDelegate?.onFirstKeyFrameReceive()
                    }
                }
            }
        }
    }

    fun stop() {
        // A zero start time makes the next packet restart the user-time clock and recompute
        // frameInterval. Until then, getVideoAssembleToDecode returns null.
        mUserTimeStart = 0
        mLastPoppedAssembleTs = 0
        mLastPoppedUserTime = 0
        mLastPoppedGenTime = 0

        mDelayedPackets = 0
        cumLostPackets = 0
        lastIndexReceived = 0
        firstPacketReceived = false

        decoder?.run {
            stop()
            release()
        }
        decoder = null
    }

    fun inputAssembleWorker(p: TPacket) {
        val longMediaTs = p.GetMPSMediaVideoTime()

        val longCurTick = SystemClock.elapsedRealtime()
        if (mUserTimeStart == 0L) {
            mUserTimeStart = longCurTick

            // For example, 30 fps gives 1000/30 = 33.3, truncated to 33 ms. If the rate is 0, the
            // float division gives Infinity, which toLong turns into Long.MAX_VALUE.
            frameInterval = (1000f / sessionInfo.encodingInfo(0).wFramesPerSec).toLong()
        }
        StatInfo.getInstance().increaseVrxCumPackets()

        val longUserTime = longCurTick - mUserTimeStart

        // The check runs before decryption and grouping. For example, if 5000 was last popped,
        // packets stamped 5000 or 4990 are counted as delayed and discarded.
        if (longMediaTs <= mLastPoppedAssembleTs) {// if the media time information is delayed.
            Log.d(nameTag, "Drop video packet. (too late)")
            ++mDelayedPackets
            return
        }

        synchronized(mMapVideoAssemble) {
            var assemble: VAPlayVideoPacketAssemble? = mMapVideoAssemble[longMediaTs]
            if (assemble == null) {
                assemble = VAPlayVideoPacketAssemble(longMediaTs, longUserTime, this)
                mMapVideoAssemble[longMediaTs] = assemble
            }

            val packetBuffer = p.GetBuffer()
            val lStartIndex = TPacket.GetMPSMediaVideoDataStartIndex()
            val lEndIndex = p.GetCurrentWriteIndex()
            val lLength = lEndIndex - lStartIndex

            val seedXUtil = SeedXHelper.seedXUtil

            // The payload is decrypted in place, from the fixed data start index to the packet's
            // write index, before the packet is added to its frame.
            seedXUtil.decryptVideoData(packetBuffer, lStartIndex.toInt(), lLength.toInt())

            // add returns true when this packet completes the frame. The frame then leaves the
            // map, so it cannot complete a second time.
            if (assemble.add(p)) {// if completing assemble one.

                mMapVideoAssemble.remove(longMediaTs)

                // A completed key frame flushes any frames still waiting, so decoding resumes from
                // the key frame rather than from stale frames.
                if (assemble.isKeyFrame && !mQueueAssembleForDecoding.isEmpty()) {// if video key frame received
                    Log.d(nameTag, "Remove waiting video ${mQueueAssembleForDecoding.size} frames.")
                    mQueueAssembleForDecoding.clear()
                }

                // Frames rejected here, such as non-key frames before the first IDR, are dropped
                // entirely.
                if (checkVideoPacketAssemble(assemble)) {
                    mQueueAssembleForDecoding.offer(assemble)
                }
            }

            // Stale timestamps are collected first and removed afterwards, so the map is not
            // changed while its iterator is running.
            val itt = mMapVideoAssemble.entries.iterator()

            val removedPackets = mutableListOf<Long>()
            while (itt.hasNext()) {
                val entry = itt.next()
                val ts = entry.key
                val assembleObject = entry.value
                if (assembleObject.checkDeleteOldPacket()) {
                    removedPackets.add(ts)
                }
            }

            for (item in removedPackets) {
                mMapVideoAssemble.remove(item)
            }

            if (removedPackets.isNotEmpty()) {
                Log.d(nameTag, "Delete old video assemble. {delete : ${removedPackets.size}, remain : ${mMapVideoAssemble.size}}")
            }
        }
    }

    /**
     * Takes the oldest pending frame once it is complete or overdue. For example, with
     * frameInterval 33 ms, a user time of 1000 and a generateTime of 960, the gap is 40 > 33, so
     * the frame times out.
     */
    fun getVideoAssembleToDecode(): VAPlayVideoPacketAssemble? {
        if (mUserTimeStart == 0L) {
            // it means media packet not received yet.
            return null
        }

        var videoFrame: VAPlayVideoPacketAssemble? = null

        val longUserTime = SystemClock.elapsedRealtime() - mUserTimeStart

        synchronized(mMapVideoAssemble) {
            val firstEntry = mMapVideoAssemble.firstEntry()
                    ?: return null

            val assemble = firstEntry.value ?: return null
            val lFirstEntryMT = assemble.mediaTime

            val isComplete = assemble.checkComplete()
            val isTimeout = (longUserTime - assemble.generateTime) > frameInterval

            // if video frame is ready to decode, or timeout
            if (isComplete || isTimeout) {// if one frame packet collection is ended.
                // The entry is removed even when it turns out to be too old or an incomplete key
                // frame, so one bad frame cannot block the head of the map.
                mMapVideoAssemble.remove(lFirstEntryMT)

                if (lFirstEntryMT <= mLastPoppedAssembleTs) {
                    return null
                }

                mLastPoppedAssembleTs = lFirstEntryMT
                mLastPoppedUserTime = longUserTime
                mLastPoppedGenTime = assemble.generateTime

                // An incomplete key frame is discarded after the timestamps advance. Later frames
                // must therefore still be newer than it.
                if (!isComplete && assemble.isKeyFrame) {
                    return null
                }

                assemble.calNumOfLostPacket(lastIndexReceived, cumLostPackets, firstPacketReceived)

                videoFrame = assemble
            }
        }

        return videoFrame
    }

    /**
     * Until the first IDR frame has been seen, only key frames pass. Each rejected frame may send
     * a key-frame request, but at most once every 3000 ms.
     */
    fun checkVideoPacketAssemble(vpa: VAPlayVideoPacketAssemble): Boolean {
        if (!receiveFirstIDRFrame && !vpa.isKeyFrame) {
            val currentTick = SystemClock.elapsedRealtime()
            if (currentTick - mLatestKeyFrameRequestTime > 3000) {
                main.sendMediaControlSubVideoKeyFrameRequest()
                mLatestKeyFrameRequestTime = currentTick
            }

            return false
        }

        return true
    }

    /**
     * Always reports 0, whatever has been received.
     */
    val interJitter: Float
        get() = 0f
}
