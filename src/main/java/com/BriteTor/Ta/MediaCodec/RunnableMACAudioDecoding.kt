/*
 * Decodes incoming audio packets and plays them. Packets enter through put and go either into a
 * jitter controller or a plain blocking queue, depending on setEnableAudioJitter; the thread
 * running run drains that source and hands each packet to doDecoding. doDecoding reopens the
 * decoder and the PlayAudio output when the stereo mode changes, then splits the packet into
 * units, decrypts each unit in place, decodes it and pushes the result to PlayAudio, optionally
 * through Digisonic. playAudio, digisonic and the decoder are shared between the decoding thread
 * and the control methods (setGain, clear, stop) with no locking.
 */
package com.BriteTor.Ta.MediaCodec

import android.os.SystemClock
import com.BriteTor.Ta.Converters.ConvertInt
import com.BriteTor.Ta.Crypto.SeedXHelper
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.Main
import com.BriteTor.Ta.NativeLibs.Digisonic
import com.BriteTor.Ta.NativeLibs.OpusDecoder
import com.BriteTor.Ta.PlayAudio
import com.BriteTor.Ta.TAudioDecoderBase
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.Utils.Logout
import java.util.HashMap
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class RunnableMACAudioDecoding(
    private val sampleRate: Int,
    private val bitrate: Byte,
    private val channels: Byte,
    private val dataSource: IDecodingDataSource
): Runnable {
    /**
     * Number of decode(null) results pushed for each packet that carries no audio.
     */
    private val AUDIO_SEND_BLOCK_SIZE = 2

    private val mQueueAudio: BlockingQueue<TPacket>
            = LinkedBlockingQueue<TPacket>()

    /**
     * When non-null, put buffers through it and run paces reads every 5 ms; when null, the plain
     * queue is used.
     */
    private var mJitterAudio: JitterCtrlAudio? = null

    private val audioDecoder: TAudioDecoderBase = OpusDecoder()
    private var digisonic: Digisonic? = null
    private var isDigisonicClear = false
    private var playAudio: PlayAudio? = null
    private var isRunning = false
    /**
     * Set by init; decoderChannels reads it, so it must stay declared and assigned before that
     * property.
     */
    private var decoderReady = false
    private val audioSendBlockSize = AUDIO_SEND_BLOCK_SIZE

    /**
     * Enabling keeps an existing controller and discards anything waiting in the plain queue;
     * disabling drops the controller and whatever it still holds.
     */
    fun setEnableAudioJitter(enable: Boolean) {
        Logout.d(
            nameTag,
            "MAC Audio jitter(New) state change : ${if (mJitterAudio != null) "Enable" else "Disable"} -> ${if (enable) "Enable" else "Disable"}",
        )

        if (enable) {
            if (mJitterAudio == null) {
                mJitterAudio = JitterCtrlAudio().apply {
                    init(
                        80,
                        60,
                        1000,
                        JitterCtrl.JitterCtrlUsage.JittMACPlay,
                        true
                    )
                }
            }
            mQueueAudio.clear()
        } else {
            mJitterAudio = null
        }
    }

    /**
     * Opens the decoder once with the stream's own channel count; doDecoding may reopen it later.
     */
    init {
        audioDecoder.apply {
            val params: HashMap<String, Any> = HashMap()
            params["sampleRate"] = sampleRate
            params["channels"] = channels.toInt()
            params["useFEC"] = 0

            Logout.d(nameTag, "opus encoder create. params=$params")

            decoderReady = this.initialize(params)
            if (!decoderReady) Logout.d(nameTag, "opus decoder initialize failed. params=$params")
        }
    }

    /**
     * Parse cursor, unit size and unit time for doDecoding, reset for every packet.
     */
    private var bufferPos = 0
    private var encodedSize = 0
    private var mediaTime: Long = 0
    /** The channel count the decoder was last opened with (init: the stream's, or 0 if opening failed). */
    private var decoderChannels: Byte = if (decoderReady) channels else 0

    /**
     * Example: stream channels = 2, stereoMode false gives local channels = 1; decoderChannels is
     * 2, so modeChange is true and the decoder is reopened mono.
     */
    private fun doDecoding(pData: TPacket) {
        val channels: Byte = if (sessionInfo.stereoMode) this.channels else 1
        // The voice decoder may take the stereo mode flag first, so a change also shows as a
        // channel count other than the decoder's.
        val modeChange = Main.getInstance().sessionInfo.stereoModeControl || channels != decoderChannels

        if (modeChange) {
            val params: HashMap<String, Any> = HashMap()
            params["sampleRate"] = sampleRate
            params["channels"] = channels.toInt()
            params["useFEC"] = 0

            Logout.d(
                nameTag,
                "Main.getInstance().getSessionInfo().stereoMode -> ${Main.getInstance().sessionInfo.stereoMode}"
            )
            Logout.d(nameTag, "params -> $params")

            // On failure the packet is dropped and decoderChannels is left as is, so the next
            // packet tries again.
            if (!audioDecoder.initialize(params)) return
            decoderChannels = channels

            if (digisonic == null && Main.getInstance().isDigisonicEnabled) {
                digisonic = Digisonic().apply { open(sampleRate) }
            }
        }

        // The output is created once video-audio playback is running, or rebuilt on a mode change;
        // its last argument is true only when no jitter controller is set. stereoModeControl is
        // cleared only here, after the rebuild.
        if ((dataSource.isVideoAudioPlayRunning && playAudio == null) || modeChange) {
            if (null != playAudio && modeChange) playAudio?.close()

            playAudio = PlayAudio(sampleRate, channels.toInt(), bitrate.toInt(), mJitterAudio == null)
            Main.getInstance().sessionInfo.stereoModeControl = false
        }

        val pbyBuffer = pData.GetBuffer()
        // A packet whose first four bytes are zero carries no audio units.
        if (pbyBuffer[0].toInt() == 0 &&
            pbyBuffer[1].toInt() == 0 &&
            pbyBuffer[2].toInt() == 0 &&
            pbyBuffer[3].toInt() == 0) {
            for (i in 0 until audioSendBlockSize) {
                if (!dataSource.isPausedAudioDecoding) {
                    val pOut = audioDecoder.decode(null)
                    playAudio?.push(pOut)
                }
            }
        } else {
            // Layout: the first unit is a 2-byte size then data, timed from the packet header;
            // each later unit is a 4-byte time, a 2-byte size, then data. Example: start p, first
            // size 40 gives data at p+2..p+41, next header at p+42, next data at p+48.
            var nDataPos = TPacket.GetNormalAudioDataStartIndex().toInt()
            // The do-while runs the first unit even when unitCount is zero or negative.
            val unitCount: Int = TPacket.GetNormalOption(pbyBuffer).toInt()
            var count = 0
            mediaTime = 0
            bufferPos = 0

            do {
                encodedSize = 0
                if (++count == 1) {
                    // Any bounds failure stops the whole packet; units already decoded stay
                    // played.
                    if (nDataPos < 0 || nDataPos + 2 > pbyBuffer.size) break

                    this.mediaTime = pData.GetNormalTime()
                    this.bufferPos = nDataPos
                    this.encodedSize = ConvertInt.GetWORD(pbyBuffer, this.bufferPos)
                    this.bufferPos += 2
                } else {
                    if (pData.GetPacketLength() <= this.bufferPos) break
                    if (this.bufferPos + 6 > pbyBuffer.size) break

                    this.mediaTime = ConvertInt.GetDWORD(pbyBuffer, this.bufferPos).toLong()
                    this.bufferPos += 4
                    this.encodedSize = ConvertInt.GetWORD(pbyBuffer, this.bufferPos)
                    this.bufferPos += 2
                }

                // The unit must fit both the byte array and the declared packet length.
                if (this.encodedSize < 0 ||
                    this.bufferPos + this.encodedSize > pbyBuffer.size ||
                    pData.GetPacketLength() < this.bufferPos + this.encodedSize) break

                // While paused, units are still skipped over so the cursor stays aligned, but
                // nothing is decrypted or played.
                if (!dataSource.isPausedAudioDecoding) {
                    // Decryption rewrites pbyBuffer in place before the unit is copied out.
                    SeedXHelper.seedXUtil.decryptAudioData(
                        pbyBuffer,
                        this.bufferPos,
                        this.encodedSize
                    )

                    val buffer = ByteArray(this.encodedSize)
                    System.arraycopy(pbyBuffer, this.bufferPos, buffer, 0, this.encodedSize)
                    // With digisonic null the with block yields null, so the elvis pushes the
                    // plain decoded output. The 3D flag is true only with config.isDigiSonic and a
                    // two-channel local count.
                    audioDecoder.decode(buffer).also { decoded ->
                        with(digisonic) {
                            when {
                                this == null -> null
                                config.isDigiSonic && channels == 2.toByte() -> playAudio?.push(
                                    process3DForRMAD(decoded, true)
                                )
                                else -> {
                                    if (isDigisonicClear) {
                                        isDigisonicClear = false
                                        clear()
                                    }

                                    playAudio?.push(
                                        process3DForRMAD(decoded, false)
                                    )
                                }
                            }
                        } ?: playAudio?.push(decoded)
                    }
                }

                this.bufferPos += encodedSize
            } while (unitCount > count)
        }
    }

    /**
     * Runs until isRunning is cleared or the thread is interrupted, then closes the output in
     * finally.
     */
    override fun run() {
        this.isRunning = true

        try {
            // nextSleepTime advances by a fixed 5 ms rather than from the current time, so a late
            // loop reads several packets back to back to catch up.
            var nextSleepTime = SystemClock.elapsedRealtime() + 5L
            while (this.isRunning && !Thread.currentThread().isInterrupted) {
                if (mJitterAudio != null) {
                    Thread.sleep(5L)
                    if (SystemClock.elapsedRealtime() < nextSleepTime) continue
                    nextSleepTime += 5L

                    try {
                        mJitterAudio?.get()?.apply {
                            doDecoding(this)
                        }
                    } catch (npE: NullPointerException) {
                        //시점에 따라 JitterCtrl 객체가 null 인 경우가 발생하여 처리
                        continue
                    }
                } else {
                    // Without jitter the queue is drained at once, sleeping 5 ms only when it is
                    // empty.
                    val pData = mQueueAudio.poll()
                    if (pData != null) {
                        doDecoding(pData)
                    } else Thread.sleep(5L)
                }
            }
        } catch (e: InterruptedException) {
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (playAudio != null) {
                playAudio?.close() //PlayAudio Stop(Write)
                playAudio = null
            }
            isRunning = false
        }
    }

    /**
     * The gain is also stored in TConfig so setMute(false) can restore it.
     */
    fun setGain(gain: Float) {
        TConfig.getInstance().outputGain = gain

        playAudio?.setVolume(gain)
    }

    fun setMute(mute: Boolean) {
        playAudio?.setVolume(if (mute) 0f else config.outputGain)
    }

    /**
     * Ignored while the config marks output as muted, so a volume change cannot unmute.
     */
    fun setVolume(volume: Float) {
        if (null != playAudio && !config.isOutputMute) playAudio?.setVolume(volume)
    }

    /**
     * Only the plain queue is emptied; packets held by the jitter controller remain. Digisonic is
     * reopened on the next mode change if enabled.
     */
    fun clear() {
        if (digisonic != null) {
            digisonic?.clear()
            digisonic = null
        }

        mQueueAudio.clear()
    }

    fun resetSilentAudioCount() {
        if (null != playAudio) {
            playAudio?.resetSilentAudioCount()
        }
    }

    /**
     * Releases the output, Digisonic and the decoder, but does not stop the run loop.
     */
    fun stop() {
        if (playAudio != null) {
            playAudio?.close()
        }
        playAudio = null
        if (digisonic != null) {
            digisonic?.clear()
        }
        if (digisonic != null) {
            digisonic?.close()
        }
        digisonic = null
        audioDecoder.finalize()
    }

    @Throws(InterruptedException::class)
    fun put(pData: TPacket) {
        // The elvis falls back to the blocking queue only when no jitter controller is set; put on
        // the unbounded queue does not wait for space.
        mJitterAudio?.put(pData, pData.GetNormalTime()) ?: let {
            mQueueAudio.put(pData)
        }
    }
}
