/*
 * Captures microphone audio on its own thread, encodes it in 20 ms blocks and sends it as packets.
 * startCapture builds a RunnableAudioEncoder, whose constructor sets up the recorder, effects and
 * encoder. Its run starts recording and repeatedly calls doEncodingEx, which fills one packet with
 * audioSendBlockMax encrypted blocks and hands it to main.Send. setPausedCapture shares the
 * volatile pause flag with that thread, and stopCapture interrupts the thread so that it releases
 * the recorder.
 */
package com.BriteTor.Ta

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import android.util.Log
import com.BriteTor.Ta.Crypto.SeedXHelper
import com.BriteTor.Ta.Extensions.audioControllerManager
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.main
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.NativeLibs.OpusEncoder
import com.BriteTor.Ta.Utils.HBThread
import com.BriteTor.Ta.Utils.Logout

class CaptureAudio {
    /**
     * Volatile because the caller of setPausedCapture writes it and the capture thread reads it.
     */
    @Volatile
    private var mPausedCapture = false
    private val tag = CaptureAudio::class.java.simpleName
    private var threadAudioCapture: Thread? = null
    private val audioSendBlockMax = 2 // 패킷 하나에 묶는 20ms 블록 수
    /**
     * True only while a thread is held, alive and not interrupted. stopCapture drops the
     * reference, so this turns false at once even while the old thread is still closing.
     */
    val isCapturing: Boolean
        get() = threadAudioCapture != null && threadAudioCapture!!.isAlive && !threadAudioCapture!!.isInterrupted

    /***
 * 20ms 단위로 일단 오디오 샘플을 뽑아낸다
 * audioSendBlockMax 개수만큼 패킷으로 포장한다
 */
    inner class RunnableAudioEncoder : Runnable {
        private val audioRecord: AudioRecord
        private var echoCanceler: AcousticEchoCanceler?
        private var noiseSuppressor: NoiseSuppressor?
        private val audioBufferSize = 320
        /**
         * Holds 320 samples, and at 16000 Hz mono 320 / 16000 = 0.02 s. That is the 20 ms block
         * each pass reads and the amount captureTime advances by.
         */
        private val audioBuffer: ShortArray
        private var encodedData : ByteArray? = null
        private var captureTime = 0L
        private var readSize = 0
        private var position = 0
        private var audioSendBlockIndex = 0
        private var encoder: TAudioEncoderBase
        private var packet: TPacket? = null
        /**
         * Does its work once per runnable, guarded by first; later calls return true without
         * touching the recorder. Any exception returns false, and run then closes the recorder and
         * ends the thread.
         */
        private fun initialize(): Boolean {
            Log.d(tag, "CaptureAudio initialize.")
            try {
                if (first) {
                    first = false
                    if (NoiseSuppressor.isAvailable()) {
                        noiseSuppressor = noiseSuppressor ?:
                            NoiseSuppressor.create(audioRecord.audioSessionId)
                        if (noiseSuppressor?.setEnabled(true) != AudioEffect.SUCCESS)
                            noiseSuppressor?.release()
                    }
                    if (AcousticEchoCanceler.isAvailable())
                        if (echoCanceler?.setEnabled(true) != AudioEffect.SUCCESS)
                            echoCanceler?.release()
                    // startRecording is retried until the recorder reports RECORDSTATE_RECORDING
                    // or the thread is interrupted, blocking this thread meanwhile.
                    do {
                        audioRecord.startRecording()
                        Log.d(tag, "audioRecord_ startRecording")
                    } while (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING &&
                        !Thread.currentThread().isInterrupted)
                }
                return true
            } catch (e: Exception) {
                Log.e(tag, "RunnableAudioEncoder::initialize() fail.", e)
            }
            return false
        }

        @Throws(InterruptedException::class)
        fun doEncodingEx() {
            audioSendBlockIndex = 0
            while (!mPausedCapture) {
                position = 0
                while (position < audioBufferSize) {
                    readSize = audioRecord.read(
                        audioBuffer,
                        position,
                        audioBufferSize - position
                    )
                    // A negative result is an AudioRecord error: the capture ends, as on any exception.
                    if (readSize < 0) throw IllegalStateException("AudioRecord.read: $readSize")
                    position += readSize
                }
                audioControllerManager.SetAudioCaptureTime(captureTime)
                if (++audioSendBlockIndex == 1) // 첫 블록이면 패킷 헤더를 쓴다
                {
                    // Header layout: packet type 9, codec byte 5 when TPreset.useOPUS() holds and
                    // 1 otherwise, block count, this block's capture time as an Int, then the
                    // session's own code as an Int.
                    packet = Main.getInstance().CreateNewPacket(9.toByte())
                    packet?.apply {
                        write((if (TPreset.useOPUS()) 5 else 1).toByte())
                        write(audioSendBlockMax.toByte())
                        write(captureTime.toInt())
                        write(Main.getInstance().sessionInfo.myCode().toInt())
                    }
                } else { // 이후 블록은 캡처 시간만 쓴다
                    packet?.write(captureTime.toInt())
                }
                // Muted blocks are zeroed but still encoded and sent, so packets and captureTime
                // keep advancing.
                if (sessionInfo.myInfo.micMute()) {
                    audioBuffer.fill(0)
                } else {
                    // Each sample is scaled by config.inputGain and truncated toward zero, e.g.
                    // 1000 × 1.5 gives 1500.
                    repeat(audioBuffer.size) { i ->
                        audioBuffer[i] = (audioBuffer[i] * config.inputGain).toInt().toShort()
                    }
                }
                // A null result fails the !! check, and run catches the exception and ends the
                // capture.
                encodedData = encoder.encode(audioBuffer)!!
                encodedData?.let { data ->
                    SeedXHelper.seedXUtil.encryptAudioData(data, 0, data.size)
                    // Each block is stored after the encrypt call, prefixed by its byte length as
                    // a Short.
                    packet?.WriteWithLength(data, data.size.toShort())
                    captureTime += 20
                    if (audioSendBlockIndex == audioSendBlockMax) //마이크 블록수만큼 묶이면 전송한다
                    {
                        packet?.MakePacketLength()
                        main.Send(packet)
                        return
                    }
                }
            }
        }

        private fun close() {
            echoCanceler?.release()
            noiseSuppressor?.release()
            // The recorder is stopped only while it is still recording, and always released.
            if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop()
            }
            audioRecord.release()
        }

        override fun run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            if (!initialize()) {
                Log.d(tag, "CaptureAudio initialize failed")
                close()
                return
            }
            try {
                // Each pass sends one packet. An interrupt from stopCapture ends the loop, and
                // finally releases the recorder and effects. A paused pass reads nothing, so the
                // loop waits one block's time before the next.
                while (!Thread.currentThread().isInterrupted) {
                    doEncodingEx()
                    if (mPausedCapture) Thread.sleep(20)
                }
            } catch (e: InterruptedException) {
                Log.e(tag, "CaptureAudio Interrupt...!!!!! : $e")
            } catch (e: Exception) {
                Log.e(tag, "CaptureAudio thread Error : $e")
            } finally {
                Log.e(tag, "Audio capture routine closed~!!!!!")
                close()
            }
        }

        init {
            // The recorder buffer is the platform minimum for 16 kHz mono 16-bit PCM, while reads
            // are still taken 320 samples at a time.
            val minBufferSize = AudioRecord.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize
            )
            echoCanceler = AcousticEchoCanceler.create(audioRecord.audioSessionId)
            noiseSuppressor =
                NoiseSuppressor.create(audioRecord.audioSessionId)
            audioBuffer = ShortArray(audioBufferSize)

            val opusEncoder = OpusEncoder()
            val encoderParams: HashMap<String, Any> =
                HashMap()

            encoderParams["srcSampleRate"] = 16000
            encoderParams["dstSampleRate"] = 16000
            encoderParams["channels"] = 1
            encoderParams["bitsRate"] = 16
            encoderParams["useFEC"] = 0
            if (!opusEncoder.initialize(encoderParams)) {
                while (!opusEncoder.initialize(encoderParams)) ;
            }
            Logout.d(
                tag, "인코더 생성이 완료되었다!"
            )
            encoder = opusEncoder
        }
        private var first: Boolean = true

    }

    /**
     * Does nothing while a capture thread runs or while paused. Each start builds a new runnable,
     * and with it a fresh recorder and encoder.
     */
    fun startCapture() {
        Log.d(tag, "startCapture")
        if (isCapturing) return
        if (mPausedCapture) return
        threadAudioCapture = HBThread("MIC.ENC", RunnableAudioEncoder())
        threadAudioCapture?.start()
    }

    /**
     * The run loop sees the interrupt on its next check or sleep and reaches the finally that
     * stops and releases the recorder. The reference is cleared without waiting for that.
     */
    fun stopCapture() {
        threadAudioCapture?.interrupt()
        threadAudioCapture = null
    }

    /**
     * While paused, the running thread keeps the recorder open but reads nothing, sleeping 20 ms
     * between checks.
     */
    fun setPausedCapture(pause: Boolean) {
        mPausedCapture = pause
    }
}
