/*
 * Connects a CameraX preview to a MediaPipe GPU graph and delivers the processed frames. The
 * camera's SurfaceTexture is attached to an ExternalTextureConverter, and the converter feeds GL
 * frames to a FrameProcessor. Before each frame, a will-add-frame listener pushes the current
 * mode, blur power, background and orientation values into the graph. Because of that, the setters
 * here only update fields that the listener reads at that moment. Results go to an optional
 * Surface and, through packet callbacks on the CPU output stream, to Bitmap and FPS listeners.
 * release tears this down in a set order and ends by releasing EGL.
 */
package com.selveno.tsvb.pipeline

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Log
import android.util.Size
import android.view.Surface
import com.selveno.tsvb.Camera
import com.selveno.tsvb.FPSListener
import com.google.mediapipe.components.CameraHelper
import com.google.mediapipe.components.CameraXPreviewHelper
import com.google.mediapipe.components.ExternalTextureConverter
import com.google.mediapipe.components.FrameProcessor
import com.google.mediapipe.framework.AndroidAssetUtil
import com.google.mediapipe.framework.AndroidPacketCreator
import com.google.mediapipe.framework.AndroidPacketGetter
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.glutil.EglManager

/**
 * Builds the whole graph in init, but the camera runs only after startPipeline; the constructor
 * arguments seed the fields that the per-frame listener reads.
 */
class LiteCameraPipelineImpl internal constructor(
    private val context: Context,
    private var segmentationMode: SegmentationMode = SegmentationMode.AUTO,
    private var background: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
    mode: PipelineMode = PipelineMode.NO_EFFECT,
    private var blurPower: Float = 0.0f,
    private var resolution: Size = Size(1280, 720),
    private var cameraFacing: Camera = Camera.FRONT,
    orientationChangeListener: OrientationChangeListener? = null,
    fpsListener: FPSListener? = null
) : CameraPipeline {

    /**
     * Stream and graph names the graph is addressed by; each packet pushed per frame goes to one
     * of these named input streams.
     */
    companion object PipelineConst {
        private const val INPUT_VIDEO_STREAM_NAME = "input_video"
        private const val SEGMENTATION_REQUIRED_STREAM = "segmentation_required"
        private const val PREMODEL_ROTATION_STREAM = "premodel_rotation"
        private const val POSTMODEL_ROTATION_STREAM = "postmodel_rotation"
        private const val ORIENTATION_STREAM = "output_stream_number"
        private const val SEGMENTATION_GRAPH_NAME = "mobile_gpu_lite.binarypb"
        private const val BACKGROUND_IMAGE_STREAM = "background_image"
        private const val CALCULATOR_MODE = "calculator_mode"
        private const val BLUR_POWER = "blur_power"
        private const val CPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_cpu"
        private const val GPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_gpu"
    }

    /**
     * Nullable so that release can drop it; after release, every access through frameProcessor
     * throws.
     */
    private var processor: FrameProcessor? = null
    private val cameraLifecycleOwner = CameraLifecycleOwner()
    private var previewFrameTexture: SurfaceTexture? = null
    /**
     * Passing null gives the manager its own EGL context with no shared parent; both the processor
     * and the converter use it.
     */
    private val eglManager = EglManager(null)
    /**
     * Stays empty here, but it is handed to setInputSidePackets during init.
     */
    private val sidePackets = HashMap<String, Packet>()
    private var onFrameAvailableListener: OnFrameAvailableListener? = null
    private val packetCreator: AndroidPacketCreator
    /**
     * 1x1 placeholder sent on the background stream in REMOVE mode, so that stream still gets a
     * packet for every frame.
     */
    private val emptyPacketBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)


    /**
     * Applied to both the converter and the output surface.
     */
    private var verticalFlip = true
    private var cameraHelper: CameraXPreviewHelper? = null
    private var converter: ExternalTextureConverter? = null
    private val orientationHandler = OrientationHandler(
        context, segmentationMode, orientationChangeListener
    )
    /**
     * FPS window start and count, updated only inside the FPS packet callback.
     */
    private var lastTime = 0L
    private var numberOfFps = 0
    /**
     * Set by startPipeline; setResolution reads it to decide whether to reattach the converter's
     * consumer.
     */
    private var isPipelineStarted = false

    init {
        // Runs before FrameProcessor is built, since the processor loads the graph binary through
        // the asset manager.
        AndroidAssetUtil.initializeNativeAssetManager(context)
        processor = FrameProcessor(
            context,
            eglManager.nativeContext,
            SEGMENTATION_GRAPH_NAME,
            INPUT_VIDEO_STREAM_NAME,
            CPU_OUTPUT_VIDEO_STREAM_NAME
        )
        frameProcessor.setAsynchronousErrorListener {
            Log.w("SelveNo", "Internal frame processor error")
            it.message?.let { message ->
                Log.w("SelveNo", message)
            }
        }
        packetCreator = frameProcessor.packetCreator
        frameProcessor.setInputSidePackets(sidePackets)
        frameProcessor.videoSurfaceOutput.setFlipY(verticalFlip)

        // Feeds the current effect settings and orientation into the graph before each frame
        frameProcessor.setOnWillAddFrameListener { timestamp ->
            try {
                // Every packet in this listener carries the incoming frame's timestamp, so the
                // graph can pair it with that frame.
                frameProcessor.graph.addConsumablePacketToInputStream(
                    CALCULATOR_MODE,
                    frameProcessor.packetCreator.createInt32(this.mode.code),
                    timestamp
                )
                frameProcessor.graph.addConsumablePacketToInputStream(
                    BLUR_POWER,
                    frameProcessor.packetCreator.createFloat32(this.blurPower),
                    timestamp
                )
                frameProcessor.graph.addConsumablePacketToInputStream(
                    BACKGROUND_IMAGE_STREAM,
                    frameProcessor.packetCreator.createRgbaImageFrame(
                        if (this.mode == PipelineMode.REMOVE) {
                            emptyPacketBitmap
                        } else {
                            this.background
                        }
                    ),
                    timestamp
                )
                frameProcessor.graph.addConsumablePacketToInputStream(
                    ORIENTATION_STREAM,
                    frameProcessor.packetCreator.createInt32(orientationHandler.requireFactOrientation()),
                    timestamp
                )
                frameProcessor.graph.addConsumablePacketToInputStream(
                    PREMODEL_ROTATION_STREAM,
                    frameProcessor.packetCreator.createInt32(orientationHandler.requireBeforeRotation()),
                    timestamp
                )
                frameProcessor.graph.addConsumablePacketToInputStream(
                    POSTMODEL_ROTATION_STREAM,
                    frameProcessor.packetCreator.createInt32(orientationHandler.requireAfterRotation()),
                    timestamp
                )
                // True for every mode except NO_EFFECT.
                frameProcessor.graph.addConsumablePacketToInputStream(
                    SEGMENTATION_REQUIRED_STREAM,
                    frameProcessor.packetCreator.createBool(this.mode != PipelineMode.NO_EFFECT),
                    timestamp
                )
            } catch (e: Exception) {
                // A failure here is only printed, and the listener returns normally.
                e.printStackTrace()
            }
        }

        // Converts a packet to a Bitmap only while a listener is set; with none, the packet is
        // ignored.
        frameProcessor.addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) { packet ->
            onFrameAvailableListener?.let {
                val frame = AndroidPacketGetter.getBitmapFromRgba(packet)
                it.onNewFrame(frame, packet.timestamp)
            }
        }

        // The converter is created now, but it gets no consumer until startPipeline.
        createTextureConverter()

        if (fpsListener != null) {
            // Counts output frames and reports the count about once per second
            frameProcessor.addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME){ packet ->
                val now = System.currentTimeMillis()
                numberOfFps++
                if(now > lastTime + 1000) {
                    fpsListener.onFPSChanged(numberOfFps)
                    lastTime = now
                    numberOfFps = 0
                }
            }
        }

        orientationHandler.enable()
    }

    /**
     * Starts the camera first, then the lifecycle owner it was bound to, then attaches the
     * processor as the converter's consumer.
     */
    override fun startPipeline() {
        startCamera()
        cameraLifecycleOwner.start()
        converter?.setConsumer(frameProcessor)
        isPipelineStarted = true
    }

    override fun setResolution(resolution: Size) {
        // An equal size does nothing. Otherwise the converter is rebuilt and the camera is
        // restarted with the new size.
        if (resolution != this.resolution) {
            this.resolution = resolution
            createTextureConverter()
            startCamera()
            // Before startPipeline the consumer is left unset, so frames reach the processor only
            // after startPipeline attaches it.
            if (isPipelineStarted) {
                converter?.setConsumer(frameProcessor)
            }
        }
    }

    override fun setOutputSurface(surface: Surface?) {
        // Passing null detaches the current surface; after release the safe call makes this a
        // no-op.
        processor?.videoSurfaceOutput?.setSurface(surface)
    }

    override fun setOnFrameAvailableListener(listener: OnFrameAvailableListener?) {
        onFrameAvailableListener = listener
    }

    override fun setOrientationChangeListener(listener: OrientationChangeListener?) {
        orientationHandler.setOrientationChangedListener(listener)
    }

    override fun setBackground(bitmap: Bitmap) {
        // Used from the next frame on, when the will-add-frame listener reads it.
        background = bitmap
    }

    override fun setColorGradingReferenceImage(bitmap: Bitmap) {
        // Always throws; this pipeline has no color grading.
        throw NotImplementedError("This option is not supported in LitePipeline.")
    }

    override fun release() {
        // The listener is removed first, so no more per-frame packets are sent to the graph while
        // it shuts down.
        frameProcessor.setOnWillAddFrameListener(null)
        frameProcessor.videoSurfaceOutput.setSurface(null)
        cameraLifecycleOwner.stop()
        converter?.removeConsumer(frameProcessor)
        converter?.close()
        converter = null
        onFrameAvailableListener = null
        orientationHandler.disable()

        processor?.close()
        processor = null
        // Released last, after the converter and processor that use its context are closed.
        eglManager.release()
    }

    /**
     * Initialized after the init block, which is safe because init reads mode only inside
     * callbacks that run later.
     */
    private var mode: PipelineMode = mode

    override fun getMode() = mode
    override fun setMode(mode: PipelineMode) { this.mode = mode }
    override fun getBlurPower() = blurPower
    override fun setBlurPower(power: Float) { blurPower = power }
    override fun getSegmentationMode() = segmentationMode
    override fun setSegmentationMode(mode: SegmentationMode) { segmentationMode = mode }


    private val frameProcessor: FrameProcessor
        get() = when (val frameProcessor = processor) {
            null -> throw NullPointerException("Frame processor is not initialized!")
            else -> frameProcessor
        }


    private fun createTextureConverter() {
        // Detaches and closes any previous converter before a new one replaces it.
        converter?.removeConsumer(frameProcessor)
        converter?.close()
        converter = null

        converter = ExternalTextureConverter(eglManager.context)
        converter!!.setFlipY(verticalFlip)
    }

    /**
     * The flag is true when the configuration is landscape, and it is passed to
     * setLandscapeOrientation.
     */
    private fun startCamera() {
        val isPortraitMode =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // A new helper is made on every call, so a restart replaces the previous helper.
        cameraHelper = CameraXPreviewHelper()
        cameraHelper!!.setLandscapeOrientation(isPortraitMode)

        cameraHelper?.setOnCameraStartedListener { surfaceTexture: SurfaceTexture? ->
            val isCameraRotated = cameraHelper?.isCameraRotated
            // Throws if the helper reports a null texture.
            previewFrameTexture = surfaceTexture!!

            // When the camera is rotated, height is passed as width and width as height. For the
            // default 1280x720 the converter then gets 720 as width and 1280 as height.
            converter?.setSurfaceTextureAndAttachToGLContext(
                previewFrameTexture,
                if (isCameraRotated == true) resolution.height else resolution.width,
                if (isCameraRotated == true) resolution.width else resolution.height
            )
        }

        cameraHelper?.startCamera(
            context,
            cameraLifecycleOwner,
            when (cameraFacing) {
                Camera.FRONT -> CameraHelper.CameraFacing.FRONT
                Camera.BACK -> CameraHelper.CameraFacing.BACK
            },
            resolution
        )
    }

}
