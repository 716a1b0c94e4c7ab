/*
 * Drives video capture by opening either the TTomsk pipeline or up to three Cameras objects,
 * depending on config, and feeds a VideoEncoder built on a VideoSender. initialize must run before
 * the camera fields are non-null, and startCapture calls it when they are missing. Preview
 * surfaces go only to the camera objects that exist at call time, so surfaces set before
 * initialize do not reach cameras created later. isCapturing and doResumeCaptureNeeded gate
 * startCapture, and stopCapture clears isCapturing before it tears down the encoder, cameras and
 * pipeline.
 */
package com.BriteTor.Ta.Camera

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.util.Log
import android.util.Size
import android.view.Surface

import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.getLifecycleScope
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Extensions.audioControllerManager
import com.BriteTor.Ta.Extensions.main
import com.BriteTor.Ta.Extensions.post
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.Main
import com.BriteTor.Ta.MediaCodec.TMediaCodecManager
import com.BriteTor.Ta.RotationManager
import com.BriteTor.Ta.TPreset
import com.BriteTor.Ta.UiComponents.Opengl.ITexture
import com.BriteTor.Ta.Utils.Logout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class CaptureVideo(val activity: Activity) {

    /**
     * One encoder instance lives as long as this object; every restart path closes it and prepares
     * it again instead of replacing it.
     */
    private val encoder = VideoEncoder(VideoSender())
    private var cameraFront:Cameras? = null
    private var cameraRear:Cameras? = null
    private var cameraSolo:Cameras? = null
    /**
     * When config.isTomskAvailable is true, this pipeline takes the place of the Cameras objects;
     * startCapture, changeCamera and changeRotation each branch on that flag.
     */
    private var tTomsk: TTomsk? = null
    var isCapturing = false
        private set
    /**
     * Set through setToDoResumeCapture so that startCapture reopens the cameras and prepares the
     * encoder again even while isCapturing is true; startCapture clears it once the encoder has
     * started.
     */
    private var doResumeCaptureNeeded = false
    fun setToDoResumeCapture(resume:Boolean){
        doResumeCaptureNeeded = resume
    }

    /**
     * The callback is stored on the encoder, and passing nothing (the default null) clears it.
     */
    fun setSurfaceFunc(func:((Surface)-> Unit)? = null){
        encoder.setSurface = func
    }

    fun setMainPreviewSurface(surface: ITexture){
        Log.d(nameTag,"setMainPreviewSurface invoke")
        tTomsk?.encodingSurface = surface
        cameraRear?.cameraSurfaceViewMain = surface
        cameraFront?.cameraSurfaceViewMain = surface
        cameraSolo?.cameraSurfaceViewMain = surface
    }

    /**
     * Only the front camera receives the floating surface; the rear and solo cameras keep just the
     * main one.
     */
    fun setFloatingPreviewSurface(surface: ITexture) {
        Log.d(nameTag,"setFloatingPreviewSurface invoke")
        cameraFront?.cameraSurfaceViewFloating = surface
    }

    /**
     * Front, Rear and Dual each create both the front and the rear Cameras, so a later switch
     * among those three finds both objects present; Solo uses the shared CameraFacing.soloFacing
     * code, External passes the camera2 external lens constant, and Nothing creates no camera.
     */
    fun initialize(){
        if(config.isTomskAvailable)
            tTomsk = TTomsk(activity)
        else {
            when(config.cameraFacing){
                CameraFacing.Solo -> {
                    cameraSolo = Cameras(activity, CameraFacing.soloFacing)
                }
                CameraFacing.Front-> {
                    cameraFront = Cameras(activity, CameraFacing.Front.toInt())
                    cameraRear = Cameras(activity, CameraFacing.Rear.toInt())
                }
                CameraFacing.Rear -> {
                    cameraFront = Cameras(activity, CameraFacing.Front.toInt())
                    cameraRear = Cameras(activity, CameraFacing.Rear.toInt())
                }
                CameraFacing.Dual -> {
                    cameraFront = Cameras(activity, CameraFacing.Front.toInt())
                    cameraRear = Cameras(activity, CameraFacing.Rear.toInt())
                }
                CameraFacing.External -> {
                    cameraSolo = Cameras(activity, CameraCharacteristics.LENS_FACING_EXTERNAL)
                }
                else -> {}
            }
        }
    }

    /**
     * Restarts only while capturing and only when the session size differs from the encoder's
     * size: a change from 1280x720 to 1920x1080 restarts it, while an equal size leaves the
     * running encoder untouched.
     */
    fun restartAvcEncoder() {
        if(isCapturing){
            val size = sessionInfo.videoEncodingSize
            val currentEncodedSize =  encoder.videoEncoderSize
            if(currentEncodedSize != size) {
                encoder.close()
                encoder.prepareVideoEncoder(
                    TMediaCodecManager.getInstance().bestEncoderInfo,
                    size.width, size.height,
                    TPreset.videoEncodeFrameRate()
                )
                encoder.start()
            }
        }
    }

    /**
     * Runs the same close, prepare and start sequence without the capture or size checks, so it
     * also runs while capture is stopped.
     */
    fun forcedRestartAvcEncoder(){
        val size =  sessionInfo.videoEncodingSize
        encoder.close()
        encoder.prepareVideoEncoder(
            TMediaCodecManager.getInstance().bestEncoderInfo,
            size.width,size.height,
            TPreset.videoEncodeFrameRate())
        encoder.start()
    }

    fun changeBackgroundMode(){
        tTomsk?.changeBackgroundMode()
    }

    fun startCapture() {
        Logout.i(nameTag,
            " startCapture() mIsCapturing = $isCapturing mToDoResumeCapture = $doResumeCaptureNeeded", Throwable())

        // Runs when idle or when a resume was requested; a second call while capturing with no
        // resume pending does nothing.
        if (!isCapturing || doResumeCaptureNeeded) {
            main.postMessage(4001)
            if(config.isTomskAvailable){
                tTomsk?.let{
                    it.releaseTomskPipeline()
                    it.openTomskPipeline()
                } ?: run {
                    // When no pipeline exists yet, initialize builds it and startCapture is
                    // retried; the return skips the encoder setup below because the retried call
                    // does it, or because no pipeline could be made.
                    initialize()
                    if(tTomsk != null) startCapture()
                    return
                }
            }else {
                // Non-solo modes need both front and rear objects; if initialize still leaves one
                // missing, the method returns without touching the encoder or isCapturing.
                if(!config.isSoloCamera) {
                    if(cameraFront == null || cameraRear == null){
                        initialize()
                        if(cameraFront == null || cameraRear == null) return
                    }
                    // Both cameras are released before reopening, which matters on a resume, when
                    // they are still open from the previous run.
                    cameraFront?.release()
                    cameraRear?.release()
                }
                Logout.i(nameTag, "## Camera Facing : ${config.cameraFacing}")

                when(config.cameraFacing){
                    CameraFacing.Front -> cameraFront?.openCameraPip(false)  //전면사용
                    CameraFacing.Rear -> cameraRear?.openCamera()    //후면사용
                    // Dual opens the front camera through openCameraPip(true) alongside the rear
                    // camera, while Front alone uses openCameraPip(false).
                    CameraFacing.Dual -> {
                        cameraFront?.openCameraPip(true)
                        cameraRear?.openCamera()
                    }
                    CameraFacing.Solo-> {
                        cameraSolo?.openCameraSolo()
                    }
                    CameraFacing.External -> {
                        cameraSolo?.openCameraSolo()
                    }
                    else -> {
                    }
                }
            }
            val videoEncodingSize = sessionInfo.videoEncodingSize
            Logout.i(nameTag, "startCapture() : 문서 VR 모드 = " + sessionInfo.isContentsVRMode)
            Logout.i(
                nameTag, "startCapture() : 카메라 사이즈 width = " + videoEncodingSize.width +
                        ", Height = " + videoEncodingSize.height
            )
            Logout.i(nameTag, "startCapture() : VR 모드 = " + sessionInfo.vrMode)
            audioControllerManager.InitCaptureTime()

            // MediaCodec : Encode to Avc
            encoder.prepareVideoEncoder(
                TMediaCodecManager.getInstance().bestEncoderInfo,
                videoEncodingSize.width, videoEncodingSize.height,
                TPreset.videoEncodeFrameRate()
            )
            encoder.start()

            // The flags change only after the encoder has started, so the early returns above
            // leave them as they were.
            doResumeCaptureNeeded = false
            isCapturing = true
        }
    }

    fun stopCapture() {

        // A stop while not capturing is a no-op, so repeated calls have no effect.
        if(!isCapturing) //실행되고 있지 않는 경우
            return

        // The flag is cleared before teardown, so even if a release throws, the object counts as
        // stopped and a later startCapture reopens everything.
        isCapturing = false

        // An exception from any step is logged and ends the teardown at that step.
        try {
            encoder.close()
            cameraFront?.release()
            cameraRear?.release()
            cameraSolo?.release()
            tTomsk?.releaseTomskPipeline()
        } catch(e:Exception){
            Logout.d(nameTag, "Error occurred in stopCapture Func."+e)
        }
    }

    fun changeCamera(facing: CameraFacing){
        VideoEncoder.dialogRunning = true
        if(config.isTomskAvailable){
            tTomsk?.let {
                it.releaseTomskPipeline()
                it.openTomskPipeline()
            }
        }else{
            // The switch runs on a Default-dispatcher coroutine tied to the activity lifecycle: it
            // releases both cameras, waits one second, opens the requested facing, waits another
            // second, then posts 4017 to Main; the encoder and isCapturing are left as they are.
            activity.getLifecycleScope.post(Dispatchers.Default) {
                cameraFront?.release()
                cameraRear?.release()
                delay(1000)

                // Only Front, Rear and Dual reopen a camera here; any other facing leaves both
                // cameras released.
                when(facing) {
                    CameraFacing.Front -> cameraFront?.openCameraPip(false)
                    CameraFacing.Rear -> cameraRear?.openCamera()
                    CameraFacing.Dual -> {
                        cameraRear?.openCamera()
                        cameraFront?.openCameraPip(true)
                    }
                    else -> {}
                }
                delay(1000)
                with(Main.getInstance())
                {
                    postMessage(4017)
                }
            }
        }
    }

    /**
     * Main receives message 6004 when there is no pipeline, or when the rotation call returns
     * null.
     */
    fun changeRotation(){
        tTomsk?.onRotateBackgroundBitmapForFrontCamera()
            ?: run { main.postMessage(6004) }
        // Portrait swaps width and height, so a session size of 1920x1080 becomes an encoder size
        // of 1080x1920.
        val size = if(RotationManager.isPortrait){
            Size(sessionInfo.videoEncodingSizeHeight,sessionInfo.videoEncodingSizeWidth)
        }else{
            Size(sessionInfo.videoEncodingSizeWidth, sessionInfo.videoEncodingSizeHeight)
        }

        // Only the camera path restarts the encoder with the rotated size; the pipeline path keeps
        // the current encoder.
        if(!config.isTomskAvailable){
            encoder.close()
            encoder.prepareVideoEncoder(
                TMediaCodecManager.getInstance().bestEncoderInfo,
                size.width,
                size.height,
                TPreset.videoEncodeFrameRate()
            )
            encoder.start()
        }
    }

    fun getRotate(): Int {
        // Rotation is looked up for the camera2 front lens when config reports the front camera,
        // and for the back lens otherwise.
        return RotationManager.getCurrentRotation(if (config.isFrontCamera) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK)
    }

    fun isPortrait(): Boolean {
        return RotationManager.isPortrait
    }

    /**
     * Adopts a pipeline passed in and opens it at once; pasteTomsk hands out the held pipeline and
     * deleteTomsk drops the reference without releasing it.
     */
    fun copyTomsk(tomsk: TTomsk?){
        tTomsk = tomsk
        tomsk?.openTomskPipeline()
    }

    fun pasteTomsk(): TTomsk? {
        return tTomsk
    }

    fun deleteTomsk(){
        if(tTomsk != null)
            tTomsk = null
    }

    fun setResolutionForTomsk(){
        tTomsk?.setResolution()
    }




}
