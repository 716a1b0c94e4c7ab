/*
 * Turns frames drawn onto a MediaCodec input surface into H.264 NAL data and hands each output
 * buffer to an EncodedFrameListener. prepareVideoEncoder builds and configures the codec,
 * publishes its input surface through setSurface and the shared encodingSurface, and installs an
 * asynchronous callback. start() then lets output flow, and close() stops and releases the codec.
 * Each output buffer goes through encodingVideoSingle, which caches the SPS/PPS parsed from the
 * first codec-config buffer and prepends them to every later keyframe.
 */
package com.BriteTor.Ta.Camera

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import android.util.Size
import android.view.Surface
import com.BriteTor.Ta.Extensions.main
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.MediaCodec.TMediaCodecInfo
import com.BriteTor.Ta.Models.DecodedSpsPps
import com.BriteTor.Ta.TPreset
import com.BriteTor.Ta.Threading.BufferPool
import java.io.IOException
import java.nio.ByteBuffer

class VideoEncoder(val listener: EncodedFrameListener) {
    private var videoEncoder: MediaCodec? = null   // 비디오 녹화를 위한 인코더
    /**
     * SPS/PPS carried between output callbacks: the callback passes it in and stores what
     * encodingVideoSingle returns, and prepareVideoEncoder clears it so a new codec's headers are
     * parsed again.
     */
    private var spsPps: DecodedSpsPps? = null   // SPS PPS 캐시
    /**
     * Working copy of the cache inside encodingVideoSingle, so a value parsed before an exception
     * is still returned.
     */
    private var spsPpsContainer: DecodedSpsPps? = null
    var width: Int = TPreset.videoEncodeWidth()
        private set
    var height: Int = TPreset.videoEncodeHeight()
        private set
    val videoEncoderSize: Size
        get() = Size(width, height)

    private var bitRate = TPreset.videoEncodeBitrate()
    private var fps = TPreset.videoEncodeFrameRate()
    var setSurface: ((Surface) -> Unit)? = null
    companion object
    {
        // Shared by all instances; each prepare releases the previous surface before a new one is
        // stored.
        var encodingSurface: Surface? = null
        var dialogRunning: Boolean = false
    }
    fun prepareVideoEncoder(mci: TMediaCodecInfo?, width: Int, height: Int, fps: Int) {
        try {
            if (width == 0 || height == 0)
                return

            // The current codec is kept when the size is unchanged; any other size replaces it.
            if (this.width == width && this.height == height && videoEncoder != null)
                return

            bitRate = TPreset.videoEncodeBitrate()
            this.width = width
            this.height = height
            videoEncoder?.apply {
                try {
                    stop()
                    release()
                } catch (e: Exception) {

                } finally {
                    // Cleared even when stop or release throws, so a failed shutdown never leaves
                    // the old codec in the field.
                    videoEncoder = null
                }
            }

            // codec 정보를 받아왔는지 확인.
            if (mci == null) {
                Log.w(nameTag, "Not find H.264 encoder.")
                return
            }

            try {
                this.fps = fps
                // mci is only checked for null; the codec actually created is the one named by
                // CodecFactory.bestCodecPair.
                val codec = CodecFactory.bestCodecPair.encodingCodec
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height).apply {
                    setInteger(MediaFormat.KEY_FRAME_RATE, TPreset.videoEncodeFrameRate())
                    // Bit rate scales with pixel count, e.g. 1280×720 gives 1,843,200 bits per
                    // second.
                    setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2)    // ★화질
                    // Surface color format means frames arrive through the surface from
                    // createInputSurface rather than through queued input buffers, which is why
                    // onInputBufferAvailable is empty.
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, TPreset.videoEncodeKeyInterval())
                }

                val encoder = MediaCodec.createByCodecName(codec.name).apply {
                    try {
                        configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    } catch (e: Exception) {
                        // Releases the just-created codec before rethrowing, so a failed configure
                        // does not hold on to it.
                        release()
                        throw e
                    }
                }
                encodingSurface?.release()
                val surface = encoder.createInputSurface()
                // setSurface receives the surface before the encoder is started, so the producer
                // can be bound to it first.
                setSurface?.invoke(surface)
                spsPps = null
                encoder.setCallback(object : MediaCodec.Callback() {
                    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {}
                    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}

                    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                        // The returned value becomes the cache for the next callback, so SPS/PPS
                        // found once persists.
                        this@VideoEncoder.spsPps = encodingVideoSingle(codec, spsPps, index, info)
                    }

                    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {}
                })
                encodingSurface = surface
                videoEncoder = encoder

            } catch (e: IOException) {
                Log.e(nameTag, "create videoEncoder failed.", e)
            } catch (e: IllegalStateException) {
                Log.e(nameTag, "create videoEncoder failed.", e)
            }
        } catch (e: Exception) {
            Log.e(nameTag, "create videoEncoder failed.", e)
        }
    }

    fun start()
    {
        Log.d(nameTag, "start()")
        try {
            // Does nothing until prepareVideoEncoder has stored an encoder.
            videoEncoder?.start()
        } catch (e: Exception) {
            Log.e(nameTag, "Exception in videoEncoder start.", e)
        }
    }

    fun close()
    {
        try {
            // Throwable() is logged only for its stack trace, showing who called close.
            Log.d(nameTag, "close()", Throwable())
            try {
                videoEncoder?.stop()
            } finally {
                // Runs even if stop throws, so the codec is released and the field cleared; the
                // exception then reaches the outer catch.
                videoEncoder?.release()
                videoEncoder = null
            }
        } catch (e: Exception) {
            Log.d(nameTag, "error in close()" + e)
        }
    }



    private fun encodingVideoSingle(
        encoder: MediaCodec,
        spsPps: DecodedSpsPps?,
        encoderStatus: Int,
        bufferInfo: MediaCodec.BufferInfo
    ): DecodedSpsPps? {
        spsPpsContainer = spsPps
        try {
            val encodedData = encoder.getOutputBuffer(encoderStatus) ?: return spsPps
            try {
                val headerOffset = bufferInfo.offset
                val headerTotalSize = bufferInfo.size
                // Empty buffers are skipped, but the outer finally still hands the buffer back to
                // the codec.
                if (headerTotalSize <= 0) {
                    // Ignore (Don't process)
                    return spsPps
                }

                val isConfig = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                val isKeyframe = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0

                // Only the first config buffer is parsed; config buffers are still passed on below
                // as ordinary frames.
                if (isConfig && spsPpsContainer == null) {
                    spsPpsContainer = decodeSpsPpsFromBuffer(encodedData, headerOffset, headerTotalSize)
                }
                val encodedNal = BufferPool.acquireNalUnitPool(headerTotalSize)
                try {
                    encodedData.position(headerOffset)
                    encodedData.get(encodedNal, 0, headerTotalSize)
                    if (spsPpsContainer != null) {
                        if (isKeyframe) {
                            // Keyframes are sent as SPS, then PPS, then the frame; e.g. a 12-byte
                            // SPS, 8-byte PPS and 5000-byte frame give 5020 bytes with the frame
                            // at offset 20.
                            val keyframeNal = BufferPool.acquireNalUnitPool(spsPpsContainer!!.sps.size + headerTotalSize + spsPpsContainer!!.pps.size)
                            try {
                                System.arraycopy(spsPpsContainer!!.sps, 0, keyframeNal, 0, spsPpsContainer!!.sps.size)
                                System.arraycopy(spsPpsContainer!!.pps, 0, keyframeNal, spsPpsContainer!!.sps.size, spsPpsContainer!!.pps.size)
                                System.arraycopy(encodedNal, 0, keyframeNal, spsPpsContainer!!.sps.size + spsPpsContainer!!.pps.size, headerTotalSize)
                                listener.frameReceived(keyframeNal.copyOf(spsPpsContainer!!.sps.size + headerTotalSize + spsPpsContainer!!.pps.size), true, width, height)
                            } finally {
                                // The listener gets each frame at its own length (a pool array is longer, its
                                // tail stale); the pool arrays go back right after frameReceived.
                                BufferPool.releaseNalUnitPool(keyframeNal)
                            }
                        } else {
                            listener.frameReceived(encodedNal.copyOf(headerTotalSize), false, width, height)
                        }
                    } else {
                        // Until an SPS/PPS pair is known, every frame, keyframes included, goes
                        // out without a prefix.
                        listener.frameReceived(encodedNal.copyOf(headerTotalSize), false, width, height)
                    }
                } finally {
                    BufferPool.releaseNalUnitPool(encodedNal)
                }
            } finally {
                // Returning the output buffer in every case keeps the codec from running out of
                // output buffers and stalling.
                encoder.releaseOutputBuffer(encoderStatus, false)
            }
        } catch (e: IndexOutOfBoundsException) {
            Log.e(nameTag , "exception in encodingSingle(), 인터럽트", e )
            // Besides logging, posts message 4017 through main.
            main.postMessage(4017)
        } catch (e: Exception) {
            Log.e(nameTag , "exception in encodingSingle()", e )
        }

        return spsPpsContainer
    }
    /**
     * Splits a config buffer at 4-byte 00 00 00 01 start codes. The first code begins the SPS and
     * the second begins the PPS, which runs to the end; both keep their start codes, and bytes
     * before the first code are dropped. For example, codes at 0 and 14 in 22 bytes give a 14-byte
     * SPS and an 8-byte PPS. With fewer than two codes it returns null.
     */
    private fun decodeSpsPpsFromBuffer(outputBuffer: ByteBuffer, from: Int, length: Int): DecodedSpsPps? {
        val outData = ByteArray(length)
        outputBuffer.get(outData, 0, length)
        var sps : ByteArray
        var pps : ByteArray
        var pos1 = -1
        var pos2 = -1
        var i = 0
        while ( i < length - 4 ) {
            if (outData[i] == 0.toByte() && outData[i + 1] == 0.toByte() && outData[i + 2] == 0.toByte() && outData[i + 3] == 1.toByte()) {
                if ( pos1 == -1 )
                    pos1 = i
                else
                {
                    pos2 = i
                    break
                }
            }
            i += 1
        }
        if( pos1 != -1 && pos2 != -1 ) {
            val sps_len = pos2 - pos1
            val pps_len = length - pos2
            sps = ByteArray(sps_len)
            pps = ByteArray(pps_len)
            System.arraycopy(outData, pos1, sps, 0, sps_len)
            System.arraycopy(outData, pos2, pps, 0, pps_len)
            return DecodedSpsPps(sps, pps)
        }
        return null
    }
}
