/*
 * Receives audio and video packets and hands them to decoding runnables, each on its own HBThread.
 * These are a video decoder, an audio decoder, an extra audio decoder created by
 * startMACAudioStream, and a delay-check worker. As the IDecodingDataSource, this object is passed
 * to those runnables and exposes the running flag, the pause flags and the last audio and video
 * timestamps. start must run before any packet is accepted, and stop tears the threads down.
 * Pausing and resuming video rebuilds only the delay-check and video threads; pausing audio just
 * sets a flag.
 */
package com.BriteTor.Ta;

import android.util.Log;
import android.view.Surface;
import android.widget.ImageView;

import com.BriteTor.Ta.MediaCodec.IDecodingDataSource;
import com.BriteTor.Ta.MediaCodec.RunnableAudioDecoding;
import com.BriteTor.Ta.MediaCodec.RunnableDelayCheck;
import com.BriteTor.Ta.MediaCodec.RunnableMACAudioDecoding;
import com.BriteTor.Ta.MediaCodec.RunnableVideoDecoding;
import com.BriteTor.Ta.Utils.HBThread;
import com.BriteTor.Ta.Utils.Logout;

public class VAPlayMPS implements IDecodingDataSource {
    private static final String TAG = "VAPlayMPS";

    private Thread threadAudioDecode = null;
    private Thread threadVideoDecode = null;
    private Thread threadMACAudioDecode = null;
    private Thread threadDelayCheck = null;

    /**
     * Created once and reused across restarts; only the thread that runs it is replaced.
     */
    private final RunnableVideoDecoding    runnableVideoDecoding         = new RunnableVideoDecoding(this);
    /**
     * Volatile because stop() can null it while another thread delivers audio packets.
     */
    private volatile RunnableAudioDecoding    runnableAudioDecoding;
    private RunnableDelayCheck runnableDelayCheck;

    public interface VAPlayMPSFirstKeyFrameReceiveDelegate {
        void onFirstKeyFrameReceive();
    }

    /**
     * Checked first by each packet entry point, so packets are dropped after stop().
     */
    private volatile boolean isRunning = false;
    private boolean pausedAudioDecoding = false;
    private boolean pausedVideoDecoding = false;

    private RunnableMACAudioDecoding runnableMACAudioDecoding;

    public void setOriginalVideoSize(int width, int height) {

    }

    @Override
    public boolean isVideoAudioPlayRunning() {
        return isRunning;
    }

    @Override
    public boolean isPausedAudioDecoding() {
        return pausedAudioDecoding;
    }

    @Override
    public boolean isPausedVideoDecoding() {
        return pausedVideoDecoding;
    }

    /**
     * These timestamps are shared with the decoders through the data-source interface. start, stop
     * and pauseVideoDecoding reset them to 0.
     */
    @Override
    public long getLastAudioTime() {
        return lastAudioTime;
    }

    @Override
    public long getLastVideoTime() {
        return lastVideoTime;
    }

    @Override
    public void setLastAudioTime(long lastAudioTime) {
        this.lastAudioTime = lastAudioTime;
    }

    @Override
    public void setLastVideoTime(long lastVideoTime) {
        this.lastVideoTime = lastVideoTime;
    }

    private long lastVideoTime = 0;
    private long lastAudioTime = 0;

    private boolean mNoUserVoicePlayback = false;
    private boolean mUseUDPAudioChannel = false;

    /**
     * Only stored here; the decoders read it through isNoUserVoicePlayback.
     */
    public void setNoUserVoicePlayback(boolean value){
        mNoUserVoicePlayback = value;
    }
    @Override
    public boolean isNoUserVoicePlayback(){ return mNoUserVoicePlayback; }

    /**
     * Ignored until start or resumeVideoDecoding has created the delay-check worker.
     */
    public void setMPSVideoReceiveStatus(boolean isReceiving){
        if(runnableDelayCheck != null)
            runnableDelayCheck.setMpsVideoReceiveStatus(isReceiving);
    }

    /**
     * Drops the packet while stopped, or while the video thread is gone after stop or
     * pauseVideoDecoding.
     */
    public void ProcMediaVideoFromMPS(TPacket tPacket) {
        if(!isRunning) return;
        if (threadVideoDecode == null) return;
        runnableVideoDecoding.inputAssembleWorker(tPacket);
    }

    public void ProcMediaAudioFromMPS(TPacket tPacket) {
        if(!isRunning) return;
        // Reads the volatile field once, so a concurrent stop() nulling it cannot cause a null
        // call.
        RunnableAudioDecoding audioDecoding = runnableAudioDecoding;
        if (audioDecoding != null)
            audioDecoding.put(tPacket);
    }

    /**
     * Updates only the decoders that exist now. start resets mUseUDPAudioChannel to false, so call
     * this again after start.
     */
    public void changeAudioTransferNetwork(boolean isUDP){
        Log.d(TAG, "Change Audio Transfer Network : "+(mUseUDPAudioChannel?"UDP":"TCP")+" -> "+(isUDP?"UDP":"TCP"));
        mUseUDPAudioChannel = isUDP;
        if(runnableAudioDecoding != null)
            runnableAudioDecoding.setEnableAudioJitter(mUseUDPAudioChannel);
        if(runnableMACAudioDecoding != null){
            runnableMACAudioDecoding.setEnableAudioJitter(mUseUDPAudioChannel);
        }
    }

    /**
     * MPS 등을 통한 미디어스트림 연결설정이 된다면, 그 즉시 Start 해준다.
     */
    public void start() {
        // Needs setOutputSurface to have run earlier; with no surface it returns before setting
        // isRunning.
        Log.d("VAPlayMPS", "VAPlayMPS::start..");
        if (outputSurface == null) return;
        isRunning = true;
        lastAudioTime = 0;
        lastVideoTime = 0;

        mUseUDPAudioChannel = false;

        // Each existing thread is interrupted before it is replaced, so calling start twice does
        // not leave two workers running.
        if (threadDelayCheck != null)  {
            threadDelayCheck.interrupt();
            threadDelayCheck = null;
        }

        runnableDelayCheck = new RunnableDelayCheck();
        runnableDelayCheck.setDataSourceListener(this);
        threadDelayCheck = new HBThread("DELAY-CHECK", runnableDelayCheck);
        threadDelayCheck.start();

        runnableVideoDecoding.setOutputSurface(outputSurface);

        if (threadVideoDecode != null)  {
            threadVideoDecode.interrupt();
            threadVideoDecode = null;
        }

        threadVideoDecode = new HBThread("V.DEC", runnableVideoDecoding);
        threadVideoDecode.start();

        // Unlike video, the audio decoder is stopped and recreated rather than reused.
        if (runnableAudioDecoding != null) {
            runnableAudioDecoding.stop();
        }
        if (threadAudioDecode != null)  {
            threadAudioDecode.interrupt();
            threadAudioDecode = null;
        }
        runnableAudioDecoding = new RunnableAudioDecoding(this);
        // Always false here, since mUseUDPAudioChannel was just reset.
        runnableAudioDecoding.setEnableAudioJitter(mUseUDPAudioChannel);
        threadAudioDecode = new HBThread("A.DEC", runnableAudioDecoding);
        threadAudioDecode.start();
    }

    /**
     * Same sequence as start(), but it sets the surface first and has no null check.
     */
    public void start(Surface outputSurface_) {
        Log.d("VAPlayMPS", "VAPlayMPS::start..");

        setOutputSurface(outputSurface_);
        isRunning = true;
        lastAudioTime = 0;
        lastVideoTime = 0;

        mUseUDPAudioChannel = false;

        if (threadDelayCheck != null)  {
            threadDelayCheck.interrupt();
            threadDelayCheck = null;
        }

        runnableDelayCheck = new RunnableDelayCheck();
        runnableDelayCheck.setDataSourceListener(this);
        threadDelayCheck = new HBThread("DELAY-CHECK", runnableDelayCheck);
        threadDelayCheck.start();

        runnableVideoDecoding.setOutputSurface(outputSurface);

        if (threadVideoDecode != null)  {
            threadVideoDecode.interrupt();
            threadVideoDecode = null;
        }

        threadVideoDecode = new HBThread("V.DEC", runnableVideoDecoding);
        threadVideoDecode.start();

        if (runnableAudioDecoding != null) {
            runnableAudioDecoding.stop();
        }
        if (threadAudioDecode != null)  {
            threadAudioDecode.interrupt();
            threadAudioDecode = null;
        }
        runnableAudioDecoding = new RunnableAudioDecoding(this);
        runnableAudioDecoding.setEnableAudioJitter(mUseUDPAudioChannel);
        threadAudioDecode = new HBThread("A.DEC", runnableAudioDecoding);
        threadAudioDecode.start();
    }

    public void stop() {
        // Cleared first so that packet entry points stop feeding the workers while they are torn
        // down.
        isRunning = false;
        lastAudioTime = 0;
        lastVideoTime = 0;

        pausedVideoDecoding = false;
        runnableVideoDecoding.setReceiveFirstIDRFrame(false);

        if (threadDelayCheck != null)  {
            threadDelayCheck.interrupt();
            threadDelayCheck = null;
        }
        if (threadVideoDecode != null)  {
            threadVideoDecode.interrupt();
            threadVideoDecode = null;
        }
        if(runnableAudioDecoding != null) {
            runnableAudioDecoding.setEnableAudioJitter(false);
            runnableAudioDecoding.stop();
            runnableAudioDecoding = null;
        }
        // The extra audio runnable is stopped and nulled here. The stopMACAudioStream call below
        // then only interrupts its thread and clears the TConfig flag.
        if(runnableMACAudioDecoding != null) {
            runnableMACAudioDecoding.stop();
            runnableMACAudioDecoding = null;
        }
        if (threadAudioDecode != null)  {
            threadAudioDecode.interrupt();
            threadAudioDecode = null;
        }

        // The video runnable is stopped after its thread is interrupted; the object itself is kept
        // for the next start.
        runnableVideoDecoding.stop();
        stopMACAudioStream();
    }

    public void resetLastVideoTime() { lastVideoTime = 0; }

    /**
     * 최초 기동/중지 시 Decoder 설정.
     */
    public void resumeVideoDecoding(Surface outputSurface_) {
        setOutputSurface(outputSurface_);

        // Clears the first-IDR state and the video timestamp, as stop and pause do.
        runnableVideoDecoding.setReceiveFirstIDRFrame(false);
        lastVideoTime = 0;

        // Rebuilds the delay-check and video threads but not audio. isRunning is not set, so after
        // stop() packets are still dropped until start.
        if (threadDelayCheck != null) {
            threadDelayCheck.interrupt();
            threadDelayCheck = null;
        }

        runnableDelayCheck = new RunnableDelayCheck();
        runnableDelayCheck.setDataSourceListener(this);
        threadDelayCheck = new HBThread("DELAY-CHECK", runnableDelayCheck);
        threadDelayCheck.start();

        runnableVideoDecoding.setOutputSurface(outputSurface);
        if (threadVideoDecode != null) {
            threadVideoDecode.interrupt();
            threadVideoDecode = null;
        }

        threadVideoDecode = new HBThread("V.DEC", runnableVideoDecoding);
        threadVideoDecode.start();

        pausedVideoDecoding = false;
        Log.d(TAG, ">> resume video decoding.");
    }

    /**
     * Only resets state; no thread is created. After pauseVideoDecoding, threadVideoDecode stays
     * null and video packets keep being dropped.
     */
    public void resumeVideoDecoding(ImageView imageView) {
        runnableVideoDecoding.setReceiveFirstIDRFrame(false);
        lastVideoTime = 0;
        pausedVideoDecoding = false;
        Log.d(TAG, ">> resume video decoding.");
    }

    /**
     * Stores the image view and resets video state; no thread is started.
     */
    public void resumeVRVideoDecoding(ImageView imageView) {
        setOutputVRImageView(imageView);
        runnableVideoDecoding.setReceiveFirstIDRFrame(false);
        lastVideoTime = 0;
        pausedVideoDecoding = false;
    }

    public void pauseVideoDecoding() {
        // The audio timestamp is zeroed too, although the audio decoding keeps running.
        lastAudioTime = 0;
        lastVideoTime = 0;

        runnableVideoDecoding.setReceiveFirstIDRFrame(false);

        if (threadDelayCheck != null)  {
            threadDelayCheck.interrupt();
            threadDelayCheck = null;
        }
        if (threadVideoDecode != null)  {
            threadVideoDecode.interrupt();
            threadVideoDecode = null;
        }

        runnableVideoDecoding.stop();
        // Set only after the video runnable has been stopped.
        pausedVideoDecoding = true;
        Log.d(TAG, ">> pause video decoding.");
    }

    /**
     * Only sets the flag exposed by isPausedAudioDecoding; the audio threads keep running.
     */
    public void pauseAudioDecoding() {
        pausedAudioDecoding = true;
    }

    public void setVideoFirstKeyFrameReceiveListener(VAPlayMPSFirstKeyFrameReceiveDelegate listener) {
        runnableVideoDecoding.setVAPlayMPSFirstKeyFrameReceiveDelegate(listener);
    }

    public void setRestartMPSVideoReceive() {
        Logout.d(TAG, "setRestartMPSVideoReceive called.");
        runnableVideoDecoding.setRestartMPSVideoReceive(true);
    }

    /**
     * Reading resets the counter, so each call returns the frames counted since the previous call.
     */
    public int readFrameCountAndReset() {
        return runnableVideoDecoding.getFrameCountAndReset();
    }

    public float getInterJitter() {
        return runnableVideoDecoding.getInterJitter();
    }

    private Surface outputSurface = null;
    private boolean vrMode = false;
    private ImageView outputVRImageView = null;

    /**
     * start() reads outputSurface without synchronization.
     */
    public synchronized void  setOutputSurface (Surface out)    { outputSurface = out; }
    public                    void  setVRMode          (boolean isVR){ vrMode = isVR; }
    public synchronized void  setOutputVRImageView (ImageView out) { outputVRImageView = out; }

    /**
     * Applies only to the audio decoders that exist now. Decoders created later by start or
     * startMACAudioStream do not get this value from here.
     */
    public void setGain(float gain){
        if(runnableAudioDecoding != null){
            runnableAudioDecoding.setGain(gain);
        }
        if(runnableMACAudioDecoding != null){
            runnableMACAudioDecoding.setGain(gain);
        }
    }

    public void setMute(boolean mute){
        if(runnableAudioDecoding != null){
            runnableAudioDecoding.setMute(mute);
        }
        if(runnableMACAudioDecoding != null){
            runnableMACAudioDecoding.setMute(mute);
        }
    }

    /**
     * Also clears the extra audio decoder before resetting its silent count.
     */
    public void resumeAudioDecoding() {
        pausedAudioDecoding = false;
        if(runnableAudioDecoding != null) {
            runnableAudioDecoding.resetSilentAudioCount();
        }
        if(runnableMACAudioDecoding != null) {
            runnableMACAudioDecoding.clear();
            runnableMACAudioDecoding.resetSilentAudioCount();
        }
    }

    /**
     * Dropped while stopped, or when startMACAudioStream has not created a decoder.
     */
    public void procStreamAudio(TPacket audioPacket) throws Exception {
        if(!isRunning) return;
        if(runnableMACAudioDecoding != null)
            runnableMACAudioDecoding.put(audioPacket);
    }

    /**
     * Interrupts any previous thread, then builds a new decoder with the current UDP/TCP jitter
     * setting and marks the stream active in TConfig.
     */
    public void startMACAudioStream(byte encoding, int samplingRate, byte channel, byte precision) {
        Logout.d(TAG, "startMACAudioStream");
        if (threadMACAudioDecode != null) {
            threadMACAudioDecode.interrupt();
            threadMACAudioDecode = null;
        }
        runnableMACAudioDecoding = new RunnableMACAudioDecoding(samplingRate, channel, precision, this);
        runnableMACAudioDecoding.setEnableAudioJitter(mUseUDPAudioChannel);
        threadMACAudioDecode = new HBThread("A.MAC.DEC", runnableMACAudioDecoding);
        threadMACAudioDecode.start();
        TConfig.getInstance().setMACAudioStream(true);
    }

    /**
     * Keeps the runnable reference; stop() is what nulls it.
     */
    public void stopMACAudioStream() {
        if(threadMACAudioDecode != null) {
            threadMACAudioDecode.interrupt();
            threadMACAudioDecode = null;
            Logout.d(TAG, "threadMACAudioDecode.interrupt()", new Throwable());
        }
        if(runnableMACAudioDecoding != null)
            runnableMACAudioDecoding.setEnableAudioJitter(false);

        TConfig.getInstance().setMACAudioStream(false);
    }

    /**
     * Ignored until startMACAudioStream has created the decoder.
     */
    public void setMACAudioVolume(float volume) {
        if(runnableMACAudioDecoding != null)
            runnableMACAudioDecoding.setVolume(volume);
    }
}
