/*
 * Plays 16-bit PCM audio through an Android AudioTrack in streaming mode. Callers hand whole
 * buffers to push, which works under a lock: it can hold back long runs of near-silent buffers and
 * trims the backlog, then queues the buffers. One worker thread, started by the constructor, takes
 * buffers from that queue, reassembles them into fixed-size chunks and writes each chunk to the
 * track. play writes straight to the track instead and records a play time. close stops the worker
 * and releases the track, and finalize also calls it.
 */
package com.BriteTor.Ta;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.BriteTor.Ta.MainSingleton.AudioControllerManager;
import com.BriteTor.Ta.Utils.HBThread;
import com.BriteTor.Ta.Utils.Logout;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

public class PlayAudio {
    private static final String TAG = "Ta.PlayAudio";

    private final static int kStreamType = AudioManager.STREAM_VOICE_CALL;
    /**
     * Used only as the divisor that halves the chunk size and chunk time computed in the
     * constructor.
     */
    private final static int kBitRate = 2;
    private AudioTrack track_ = null;
    private float volume_;
    private boolean mEnableSilentSampleCheck = false;
    private int silentAudioContinueCount_ = 0;
    private final static int kSilentQueueSize = 3;


    /**
     * Holds the newest silent buffers of a long silent run, trimmed to kSilentQueueSize, so at
     * most three are replayed when sound resumes.
     */
    private ArrayDeque<short[]> queueSilent_ = new ArrayDeque<>(kSilentQueueSize + 1);

    private Thread threadAudioPlaying_ = null;
    private final Object lockQueueAudio_ = new Object();
    /**
     * Bounded at 200 entries. push trims it back to 50 whenever it passes 100, and push can add at
     * most four buffers per call, so add, which throws when the queue is full, never reaches that
     * limit through push.
     */
    private final ArrayBlockingQueue<short[]> queueAudio_ = new ArrayBlockingQueue<>(200);

    /**
     * Chunk length in shorts that the worker assembles and writes per call. It is set before the
     * worker starts.
     */
    private int audioTrackBufferSize = 0;
    private int audioTrackBufferTime_ = 0;

    public PlayAudio(int sampleRate, int channelCount, int bitsRate, boolean enableSilentSampleCheck) {
        try {
            if (track_ != null)
                track_ = null;


            volume_ = TConfig.getInstance().isOutputMute() ? 0.0f : TConfig.getInstance().getOutputGain();
            Logout.d(TAG, "SPEAKER TEST PlayAudio() mute = " + TConfig.getInstance().isOutputMute() + " volume = " + volume_);

            mEnableSilentSampleCheck = enableSilentSampleCheck;
            silentAudioContinueCount_ = 0;

            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            if (channelCount == 2)
            {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            }

            // Minimum buffer size in bytes for this format. It serves both as the track's buffer
            // size and as the base for the chunk size below.
            int minInternalBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            int streamType, usage, contentType;
            // The three blocks below take the same branches. Stereo mode selects the music stream,
            // media usage and music content; every other case selects voice call and speech. In
            // the case that is neither stereo nor Bluetooth, each block also calls micMute on the
            // session's own user info.
            if (Main.getInstance().getSessionInfo().stereoMode || !TConfig.getInstance().isConnectBluetooth()) {// 스테레오 모드이거나 블루투스에 연결되어 있지 않다면
                if (Main.getInstance().getSessionInfo().stereoMode)
                    streamType = AudioManager.STREAM_MUSIC;// 음악
                else {
                    Main.getInstance().getSessionInfo().myInfo.micMute();// 아닌 경우에는 나도 모르게 음소거
                    streamType = AudioManager.STREAM_VOICE_CALL; // 통화
                }
            } else
                streamType = AudioManager.STREAM_VOICE_CALL; // 통화

            if (Main.getInstance().getSessionInfo().stereoMode || !TConfig.getInstance().isConnectBluetooth()) {// 스테레오 모드이거나 블루투스에 연결되어 있지 않다면
                if (Main.getInstance().getSessionInfo().stereoMode)
                    usage = AudioAttributes.USAGE_MEDIA;// 음악
                else {
                    Main.getInstance().getSessionInfo().myInfo.micMute();// 아닌 경우에는 나도 모르게 음소거
                    usage = AudioAttributes.USAGE_VOICE_COMMUNICATION; // 통화
                }
            } else
                usage = AudioAttributes.USAGE_VOICE_COMMUNICATION; // 통화

            if (Main.getInstance().getSessionInfo().stereoMode || !TConfig.getInstance().isConnectBluetooth()) {// 스테레오 모드이거나 블루투스에 연결되어 있지 않다면
                if (Main.getInstance().getSessionInfo().stereoMode)
                    contentType = AudioAttributes.CONTENT_TYPE_MUSIC;// 음악
                else {
                    Main.getInstance().getSessionInfo().myInfo.micMute();// 아닌 경우에는 나도 모르게 음소거
                    contentType = AudioAttributes.CONTENT_TYPE_SPEECH; // 통화
                }
            } else
                contentType = AudioAttributes.CONTENT_TYPE_SPEECH; // 통화

            Logout.d(TAG, "streamType : " + streamType);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(contentType)
                    .build();

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build();

            track_ = new AudioTrack.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(minInternalBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();


            track_.stop();
            track_.play();
            track_.setVolume(volume_);

            // Example: a 3840-byte minimum with bitsRate 16 gives 3840 / 2 = 1920 shorts, which
            // kBitRate halves to 960 shorts per chunk, half of the track's buffer.
            audioTrackBufferSize = (int) ((minInternalBufferSize / (bitsRate / 8.0f)) / (float) kBitRate);
            // The same half buffer in milliseconds: at 48000 Hz mono 16-bit, 3840 / 96000 = 0.04
            // s, which is halved and scaled to 20 ms. Note that bitsRate / 8 is integer division
            // here.
            audioTrackBufferTime_ = (int) (((minInternalBufferSize / (float) (sampleRate * channelCount * (bitsRate / 8)))) / (float) kBitRate * 1000);

            // Only one worker is ever started per instance, once the chunk size it reads is set.
            if (threadAudioPlaying_ == null) {
                threadAudioPlaying_ = new HBThread("AUD.PLAY", new RunnableAudioPlaying());
                threadAudioPlaying_.start();
            }
        } catch (Exception err) {
            Log.e(TAG, "InitAudio Error : " + err.getMessage());
        }
    }

    @Override
    public void finalize() {
        close();
    }

    public void close() {
        // Interrupting wakes the worker from its blocking take, which throws and ends run.
        // Clearing the reference makes later push calls return at once.
        if (threadAudioPlaying_ != null) {
            threadAudioPlaying_.interrupt();
            threadAudioPlaying_ = null;
        }

        if (track_ == null)
            return;

        // Pause and flush discard data still waiting in the track before it is stopped and
        // released. Setting track_ to null afterwards makes a second close, and any later play,
        // return early.
        track_.pause();
        track_.flush();
        track_.stop();
        track_.release();
        track_ = null;
    }

    /**
     * Counts samples whose magnitude is above 50. A buffer with fewer than 6 such samples is
     * silent, so a 960-sample buffer with 5 samples above 50 still counts as silent.
     */
    private boolean isSilent(short[] buff) {
        int cnt = 0;
        for (short val : buff) {
            if (Math.abs(val) > 50)
                cnt++;
        }

        return cnt < 6;
    }

    public void push(short[] buff) {
        if (buff == null)
            return;

        if (threadAudioPlaying_ == null)
            return;

        synchronized (lockQueueAudio_) {
            if (mEnableSilentSampleCheck) {
                if (isSilent(buff)) {
                    silentAudioContinueCount_++;
                } else {
                    silentAudioContinueCount_ = 0;
                    // A buffer with sound first releases the held silent buffers in arrival order,
                    // so the tail of the silence plays just before it.
                    while (!queueSilent_.isEmpty()) {
                        short[] silent_buff = queueSilent_.poll();
                        if (silent_buff != null) {
                            queueAudio_.add(silent_buff);
                        }
                    }
                }

                // The first 8 silent buffers in a run are still queued. From the 9th on, each one
                // is held back and only the newest three are kept. Example: 20 silent buffers
                // followed by speech queue silent buffers 1 to 8, then 18, 19 and 20, then the
                // speech buffer.
                if (silentAudioContinueCount_ > 8) {
                    queueSilent_.add(buff);
                    while (queueSilent_.size() > kSilentQueueSize) {
                        queueSilent_.poll();
                    }
                } else {
                    queueAudio_.add(buff);
                }

                // Caps the counter so a very long silence cannot overflow the int.
                if (silentAudioContinueCount_ > 10000) {
                    silentAudioContinueCount_ = 10000;
                }
            } else {
                queueAudio_.add(buff);
            }

            // Past 100 queued buffers, the oldest are dropped until 50 remain, so 101 queued
            // buffers lose 51. This bounds playback delay at the cost of skipped audio.
            if (queueAudio_.size() > 100) {
                int nDropSampleCount = 0;
                while (queueAudio_.size() > 50) {
                    queueAudio_.poll();
                    ++nDropSampleCount;
                }

                if (nDropSampleCount != 0) {
                    Log.d(TAG, "## old audio frame drop : " + nDropSampleCount);
                }
            }
        }
    }

    /**
     * Writes size shorts straight to the track, bypassing the queue and the worker, then passes
     * audio_play_time to the audio controller. Once the track is gone, it does nothing.
     */
    public void play(short[] data, int size, long audio_play_time) {
        if (track_ == null) {
            return;
        }

        track_.write(data, 0, size);
        AudioControllerManager.getInstance().SetPlayTime(audio_play_time);
    }

    /**
     * The value is stored even when there is no track, but it is applied only when a track exists.
     * A failed set is logged and not retried.
     */
    public void setVolume(float volume) {
        Logout.d(TAG, "SPEAKER TEST PlayAudio setVolume : " + volume_ + " -> " + volume);
        volume_ = volume;

        if (track_ == null) {
            return;
        }

        if (track_.setVolume(volume_) != AudioTrack.SUCCESS) {
            Logout.e(TAG, "## setVolume fail.");
        }
    }

    /**
     * Ends the current silent run, so the next silent buffers are queued again under the 8-buffer
     * grace, and discards any held silent buffers unplayed. Does nothing when the silence check is
     * disabled.
     */
    public void resetSilentAudioCount() {
        if (mEnableSilentSampleCheck) {
            silentAudioContinueCount_ = 0;
            queueSilent_.clear();
        }
    }

    /**
     * curBuffer_ and curReadOffset_ persist between doPlaying calls, so a pushed buffer longer
     * than what one chunk still needs is split across consecutive chunks.
     */
    class RunnableAudioPlaying implements Runnable {

        private boolean isRunning_ = false;
        private short[] curBuffer_ = null;
        private int curReadOffset_ = 0;

        /**
         * Builds one chunk of exactly audioTrackBufferSize shorts, blocking until enough data
         * arrives. Example with 960-short chunks and 640-short buffers A, B and C: the first call
         * copies all of A and 320 shorts of B. The next call copies B's remaining 320 and all of
         * C, leaving no current buffer.
         */
        private short[] doPlaying() throws InterruptedException {

            final int nRequestSize = audioTrackBufferSize;
            short[] buff = new short[nRequestSize];

            int nRequestLeftSize = nRequestSize;
            int nBufferOffset = 0;
            int nCurBufferLeftSize = 0;

            while (true) {
                // 현재 소모된 버퍼가 있다면 새로운 버퍼를 취득
                if (curBuffer_ == null) {
                    // An InterruptedException from take propagates out of doPlaying and ends run.
                    curBuffer_ = queueAudio_.take();
                    curReadOffset_ = 0;
                }

                if (curBuffer_ == null)
                    return null;

                nRequestLeftSize = audioTrackBufferSize - nBufferOffset;
                nCurBufferLeftSize = curBuffer_.length - curReadOffset_;

                // 현재 버퍼에 들어 있는 버퍼사이즈가 남아있다면
                if (nCurBufferLeftSize >= nRequestLeftSize) {
                    System.arraycopy(curBuffer_, curReadOffset_, buff, nBufferOffset, nRequestLeftSize);
                    nBufferOffset = audioTrackBufferSize;

                    // 현재 버퍼를 최종적으로 소모하고 curBuffer_를 삭제
                    curReadOffset_ += nRequestLeftSize;
                    if (curReadOffset_ == curBuffer_.length)
                        curBuffer_ = null;
                    break;
                } else {
                    System.arraycopy(curBuffer_, curReadOffset_, buff, nBufferOffset, nCurBufferLeftSize);
                    nBufferOffset += nCurBufferLeftSize;
                    curBuffer_ = null;  // 현재 버퍼를 모두 소모.
                    // An interrupt seen after a buffer is used up ends the chunk early. The rest
                    // is zero-filled below, so the write length stays fixed.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }
            }

            if (nBufferOffset != nRequestSize) {
                Arrays.fill(buff, nBufferOffset, nRequestSize, (short) 0);
            }

            return buff;
        }

        @Override
        public void run() {
            isRunning_ = true;

            try {
                while (isRunning_ && !Thread.currentThread().isInterrupted()) {
                    short[] buff = doPlaying();

                    if (buff != null && track_ != null) {
                        track_.write(buff, 0, buff.length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
