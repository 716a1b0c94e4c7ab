/*
 * Wraps one video capturer and one audio capturer, both built in the constructor, and switches
 * them on and off for a call. Each stream also has a sending flag that records whether it was last
 * asked to run. The pause and resume methods read these flags, so a stream comes back only if it
 * was meant to be running. The enable methods are synchronized on this instance and always go
 * through enableVideoStream and enableAudioStream. The pause, resume and camera methods are not
 * synchronized.
 */
package com.BriteTor.Ta;

import android.app.Activity;
import android.util.Log;
import android.view.Surface;

import com.BriteTor.Ta.Camera.CameraFacing;
import com.BriteTor.Ta.Camera.CaptureVideo;
import com.BriteTor.Ta.Camera.TTomsk;
import com.BriteTor.Ta.UiComponents.Opengl.ITexture;
import com.BriteTor.Ta.Utils.Logout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class VACapture {

    private static final String TAG = "Ta.VACapture";

    private final Activity mContext;

    private CaptureAudio mCaptureAudio;
    private CaptureVideo mCaptureVideo;

    /**
     * When true, enableVideoStream(true) returns before starting capture and before touching
     * enableVideoSending_.
     */
    private boolean audioOnly_ = false;
    /**
     * Read by resumeVideoCapture and restartVideoCapture to decide whether video should run again.
     */
    private boolean enableVideoSending_;
    private boolean enableAudioSending_;

    public VACapture(Activity context) {
        mContext = context;

        enableVideoSending_ = false;
        enableAudioSending_ = false;
        mCaptureAudio = null;
        mCaptureVideo = null;
        mCaptureVideo = new CaptureVideo(context);
        mCaptureVideo.initialize();
        mCaptureAudio = new CaptureAudio();
    }

    /**
     * Only logs; capture is started through enableStream or enableVideoStream.
     */
    public void start() {
        Logout.d(TAG, "VACapture start.");
    }

    public void setSurface(Function1<Surface, Unit> onSurfaceFunc) {
        if(mCaptureVideo != null) mCaptureVideo.setSurfaceFunc(onSurfaceFunc);
    }

    public void setSurfaceView(ITexture SURFACE, ITexture FloatingSurface) {
        Log.d(TAG, "setSurfaceView mCaptureVideo="+mCaptureVideo);
        if(mCaptureVideo != null) {
            if(SURFACE != null) mCaptureVideo.setMainPreviewSurface(SURFACE);
            if(FloatingSurface != null) mCaptureVideo.setFloatingPreviewSurface(FloatingSurface);
        }
    }

    public void setResolutionForTomsk() {
        mCaptureVideo.setResolutionForTomsk();
    }

    public void onFinish() {
        enableVideoSending_ = false;
        enableAudioSending_ = false;
        // The flags are cleared first because enableVideoStream(false) leaves enableVideoSending_
        // unchanged while the main UI is in the background. The mic stays paused, so a layout
        // the packet thread handles after this can't start it again.
        if(mCaptureVideo != null) enableVideoStream(false);
        pauseAudioCapture();
        if(mCaptureAudio != null) enableAudioStream(false);
    }
    public boolean isVideoCapturing() {
        if(mCaptureVideo == null) return false;
        return mCaptureVideo.isCapturing();
    }
    public boolean isAudioCapturing() {
        if(mCaptureAudio == null) return false;
        return mCaptureAudio.isCapturing();
    }
    /**
     * A repeated value does nothing. Entering audio-only stops video. Leaving it does not restart
     * video; a later enableVideoStream(true) must do that.
     */
    public synchronized void setAudioOnly(boolean isAudioOnly){
        if(isAudioOnly == audioOnly_) return;
        audioOnly_ = isAudioOnly;
        if(audioOnly_)
            enableVideoStream(false);
    }

    public synchronized void enableStream(boolean enableVideo, boolean enableAudio){
        Logout.d(TAG, "VACapture enableStream. [video : "+enableVideo+" / audio : "+enableAudio+"]");
        enableVideoStream(enableVideo);
        enableAudioStream(enableAudio);
    }

    public synchronized void restartVideoEncoder() {
        if(mCaptureVideo != null)
            mCaptureVideo.restartAvcEncoder();
    }

    public synchronized void forcedRestartAvcEncoder() {
        if(mCaptureVideo != null)
            mCaptureVideo.forcedRestartAvcEncoder();
    }

    public synchronized void changeBackgroundMode(){
        mCaptureVideo.changeBackgroundMode();
    }

    public synchronized void enableVideoStream(boolean enable){
        // This early return also leaves enableVideoSending_ unchanged.
        if(mCaptureVideo.isCapturing() && enable) return; // 이미 캡처 중이면 중복 시작 방지.
        Logout.d(TAG, "VACapture video enableStream. [video : "+enable+"]");
        if(enable){
            if(audioOnly_) return;
            mCaptureVideo.startCapture();
        }else
            mCaptureVideo.stopCapture();

        // While the main UI is in the background, a stop request leaves the flag true. For
        // example, enable(true) sets it true, and a background enable(false) stops capture but
        // keeps it true. resumeVideoCapture then restarts the camera.
        if(!TApplication.Companion.isMainInBackground() || enable) enableVideoSending_ = enable;
    }
    public synchronized void enableAudioStream(boolean enable){
        if(enable)
            mCaptureAudio.startCapture();
        else
            mCaptureAudio.stopCapture();

        // Unlike video, the audio flag always records the latest request, so a later
        // resumeAudioCapture() follows it.
        enableAudioSending_ = enable;
    }

    /**
     * Ignored unless video is already capturing, so a camera choice made while stopped is not
     * applied.
     */
    public void changeCamera(CameraFacing cameraType) {
        if(mCaptureVideo  == null) return;
        if(mCaptureVideo.isCapturing())
            mCaptureVideo.changeCamera(cameraType);
    }

    public void changeCameraRotation(){
        if(mCaptureVideo == null) return;
        if(mCaptureVideo.isCapturing())
            mCaptureVideo.changeRotation();
    }

    /**
     * Stops the camera but leaves enableVideoSending_ as it is, so resumeVideoCapture can restore
     * the earlier state.
     */
    public void pauseVideoCapture() {
        if(mCaptureVideo == null) return;
        mCaptureVideo.setToDoResumeCapture(true);
        mCaptureVideo.stopCapture();
    }
    public void resumeVideoCapture()  {
        if(mCaptureVideo == null) return;
        if(enableVideoSending_)
            mCaptureVideo.startCapture();
        else mCaptureVideo.stopCapture();
    }
    /**
     * Does nothing unless video is meant to be sending; otherwise it does a stop-then-start cycle.
     */
    public void restartVideoCapture() {
        if(mCaptureVideo == null) return;
        if(enableVideoSending_){
            mCaptureVideo.stopCapture();
            mCaptureVideo.startCapture();
        }
    }
    /**
     * Only marks the mic as paused; it does not call stopCapture.
     */
    public void pauseAudioCapture() {
        if(mCaptureAudio == null) return;
        mCaptureAudio.setPausedCapture(true);
    }
    /**
     * Clears the pause before applying the flag, so startCapture runs on an unpaused capturer.
     */
    public void resumeAudioCapture() {
        if(mCaptureAudio == null) return;
        mCaptureAudio.setPausedCapture(false);

        if(enableAudioSending_)
            mCaptureAudio.startCapture();
        else mCaptureAudio.stopCapture();
    }
    public boolean isPortrait(){
        return mCaptureVideo.isPortrait();
    }
    public TTomsk pasteTomsk() {
        return mCaptureVideo.pasteTomsk();
    }
    public void deleteTomsk() {
        mCaptureVideo.deleteTomsk();
    }
    public void copyTomsk(TTomsk tt) {
        mCaptureVideo.copyTomsk(tt);
    }
}
