/*
 * Feeds camera preview frames into a PipelineCore. CameraXPreviewHelper opens the camera under
 * cameraLifecycleOwner and hands its SurfaceTexture to an ExternalTextureConverter built on the
 * core's EGL context. Once startPipeline attaches the core's frameProcessor as consumer, the
 * converter passes each frame to it. Almost every setter and getter forwards to the core;
 * segmentationMode is also mirrored locally. The converter is rebuilt whenever the resolution
 * changes, so the consumer has to be attached again after that.
 */
package com.selveno.tsvb.pipeline

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface

import com.selveno.tsvb.Camera
import com.selveno.tsvb.FPSListener
import com.selveno.tsvb.models.CubeImageFilter
import com.google.mediapipe.components.CameraHelper
import com.google.mediapipe.components.CameraXPreviewHelper
import com.google.mediapipe.components.ExternalTextureConverter
import com.google.mediapipe.components.TextureFrameConsumer

internal class CameraPipelineImpl(
    private val context: Context,
    private var segmentationMode: SegmentationMode,
    background: Bitmap,
    gradingReference: Bitmap,
    blurPower: Float,
    isBeautificationEnabled: Boolean,
    fpsListener: FPSListener?,
    mode: PipelineMode,
    colorCorrectionMode: ColorCorrectionMode,
    private var resolution: Size = Size(1280, 720),
    camera: Camera,
    segmentationGap: Int,
    faceDetectionGap: Int,
    colorFilterStrength: Float = 0f,
    private var orientationChangeListener: OrientationChangeListener? = null
) : CameraPipeline {
    /**
     * startCamera reads this each time it opens the camera.
     */
    private var cameraFacing: Camera = camera
    private val cameraLifecycleOwner = CameraLifecycleOwner()
    private var cameraHelper: CameraXPreviewHelper? = null
    /**
     * Replaced by createTextureConverter and nulled by release, after which the safe calls on it
     * do nothing.
     */
    private var converter: ExternalTextureConverter? = null
    /**
     * Holds the texture from the latest camera-started callback.
     */
    private var previewFrameTexture: SurfaceTexture? = null

    /**
     * The input type is GPU_FRAME because frames arrive as GL textures from the converter.
     */
    private val core: PipelineCore = PipelineCore(
        context, segmentationMode, fpsListener,
        background, gradingReference,
        mode, colorCorrectionMode, blurPower,
        isBeautificationEnabled, segmentationGap, faceDetectionGap,
        colorFilterStrength, PipelineInputType.GPU_FRAME
    )

    private var isPipelineStarted = false

    /**
     * This block must stay below core's declaration, because createTextureConverter reads
     * core.eglContext and core.frameProcessor.
     */
    init {
        createTextureConverter()
        core.setOrientationChangeListener(orientationChangeListener)
    }

    override fun setOrientationChangeListener(listener: OrientationChangeListener?) {
        core.setOrientationChangeListener(listener)
    }

    /**
     * The consumer is detached and the frame listener cleared first, so the core stops getting
     * frames before the converter closes and the camera lifecycle stops. The core is released
     * last.
     */
    override fun release() {
        converter?.removeConsumer(core.frameProcessor as TextureFrameConsumer)
        core.onFrameAvailableListener = null
        orientationChangeListener = null
        converter?.close()
        converter = null
        cameraLifecycleOwner.stop()

        core.release()
    }

    override fun setImageFilter(filter: CubeImageFilter) { core.imageFilter = filter }
    override fun enableSharpening(sharpnessEnabled: Boolean) = core.enableSharpening(sharpnessEnabled)
    override fun setSharpeningStrength(strength: Float) { core.sharpeningStrength = strength }
    override fun getSharpeningStrength() = core.sharpeningStrength

    /**
     * The camera is requested before the lifecycle owner starts. The consumer is attached last,
     * and converted frames reach the core's frameProcessor only from then on.
     */
    override fun startPipeline() {
        startCamera()
        cameraLifecycleOwner.start()
        converter?.setConsumer(core.frameProcessor as TextureFrameConsumer)

        isPipelineStarted = true
    }

    override fun setOutputSurface(surface: Surface?) = core.setSurface(surface)

    override fun setFlipX(horizontalFlip: Boolean) { core.horizontalFlip = horizontalFlip }

    override fun setZoomLevel(zoomLevel: Int) = core.setZoomLevel(zoomLevel)

    override fun setBeautificationPower(power: Float) = core.setBeautificationPower(power)

    override fun setMode(mode: PipelineMode) { core.mode = mode }

    override fun setBlurPower(power: Float) { core.blurPower = power }

    override fun setSegmentationGap(gapSize: Int) { core.segmentationGap = gapSize }

    override fun setFaceDetectionGap(gapSize: Int) { core.faceDetectionGap = gapSize }

    /**
     * An equal Size, such as 1280x720 again, changes nothing. Otherwise a new converter and a new
     * camera helper are made at the new size. The consumer is reattached only if startPipeline has
     * already run; if not, startPipeline attaches it later.
     */
    override fun setResolution(resolution: Size) {
        if(resolution != this.resolution) {
            this.resolution = resolution
            createTextureConverter()
            startCamera()

            if(isPipelineStarted) {
                converter?.setConsumer(core.frameProcessor as TextureFrameConsumer)
            }
        }
    }

    override fun getMode() = core.mode

    override fun getBlurPower() = core.blurPower

    override fun getSegmentationGap(): Int = core.segmentationGap

    override fun getFaceDetectionGap(): Int = core.faceDetectionGap

    override fun isFlippedX(): Boolean = core.isFlippedX()

    override fun getZoomLevel() = core.getZoomLevel()

    override fun getImageFilter(): CubeImageFilter? = core.imageFilter

    override fun isBeautificationEnabled() = core.isBeautificationEnabled()

    override fun getColorCorrectionMode(): ColorCorrectionMode = core.colorCorrectionMode

    override fun getColorFilterStrength(): Float = core.colorFilterStrength

    override fun getSegmentationMode(): SegmentationMode = segmentationMode

    override fun enableBeautification(enable: Boolean) = core.enableBeautification(enable)

    override fun updateLowLightLut() = core.updateLowLightLut()

    override fun setColorCorrectionMode(mode: ColorCorrectionMode) { core.colorCorrectionMode = mode }

    override fun setColorFilterStrength(strength: Float) { core.colorFilterStrength = strength }

    /**
     * Stored here as well so that getSegmentationMode can answer without asking the core.
     */
    override fun setSegmentationMode(mode: SegmentationMode) {
        this.segmentationMode = mode
        core.segmentationMode = mode
    }

    override fun setBackground(bitmap: Bitmap) = core.setBackground(bitmap)

    override fun setColorGradingReferenceImage(bitmap: Bitmap) = core.setGradingReferenceImage(bitmap)

    override fun setOnFrameAvailableListener(listener: OnFrameAvailableListener?) {
        core.onFrameAvailableListener = listener
    }

    /**
     * Detaches the core's consumer from any old converter and closes it, then builds a new one
     * with the core's vertical flip. The new converter has no consumer until setConsumer is
     * called.
     */
    private fun createTextureConverter() {
        converter?.removeConsumer(core.frameProcessor as TextureFrameConsumer)
        converter?.close()
        converter = null
        converter = ExternalTextureConverter(core.eglContext)
        converter!!.setFlipY(core.verticalFlip)
    }

    /**
     * Builds a new helper on every call, with landscape taken from the current device
     * configuration. The started callback attaches the preview texture to whichever converter is
     * current at that moment.
     */
    private fun startCamera() {
        cameraHelper = CameraXPreviewHelper()
        cameraHelper?.setLandscapeOrientation(context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        cameraHelper?.setOnCameraStartedListener { surfaceTexture ->
            val isCameraRotated = cameraHelper?.isCameraRotated()
            previewFrameTexture = surfaceTexture!!
            // When the camera is rotated, height goes in the width slot, so the default 1280x720
            // gives frames 720 wide and 1280 tall.
            converter?.setSurfaceTextureAndAttachToGLContext(surfaceTexture,
                if (isCameraRotated == true) resolution.height else resolution.width,
                if (isCameraRotated == true) resolution.width else resolution.height)
        }

        // Because this when expression is exhaustive, adding a Camera value without a branch here
        // stops compilation.
        val facing = when (cameraFacing) {
            Camera.FRONT -> CameraHelper.CameraFacing.FRONT
            Camera.BACK -> CameraHelper.CameraFacing.BACK
        }

        cameraHelper?.startCamera(
            context, cameraLifecycleOwner,
            facing, resolution
        )
    }
}
