/*
 * Drives a MediaPipe frame graph for camera or bitmap input, choosing the CPU or GPU graph by
 * input type but always reading processed frames from the CPU output stream. Construction creates
 * the EGL manager, then the frame processor and its palette side packet. Before each frame is
 * added, a listener sends every current setting (mode, blur, zoom, flip, beautification, colour
 * correction, LUT flags, sharpening, rotations) as packets stamped with that frame's timestamp.
 * Setters only change fields, so their effect appears from the next frame. Output packets go to an
 * optional FPS counter and to the frame listener as bitmaps, and release() tears everything down.
 */
package com.selveno.tsvb.pipeline

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.Surface
import com.selveno.tsvb.FPSListener
import com.selveno.tsvb.ResourceProvider
import com.selveno.tsvb.models.CubeImageFilter
import com.google.mediapipe.components.FrameProcessor
import com.google.mediapipe.framework.AndroidPacketCreator
import com.google.mediapipe.framework.AndroidPacketGetter
import com.google.mediapipe.framework.MediaPipeException
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.framework.PacketGetter
import com.google.mediapipe.glutil.EglManager
import java.util.HashMap
import javax.microedition.khronos.egl.EGLContext

/**
 * Owns one EglManager and one FrameProcessor, which initPipeline creates during construction. The
 * default background and grading reference are blank 100x100 ARGB_8888 bitmaps. With the default
 * gaps, segmentation runs on every frame and face detection on every third frame.
 */
internal class PipelineCore(private val context: Context,
                            segmentationMode: SegmentationMode = SegmentationMode.AUTO,
                            private val fpsListener: FPSListener?,
                            background: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
                            gradingReference: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
                            mode: PipelineMode = PipelineMode.NO_EFFECT,
                            colorCorrectionMode: ColorCorrectionMode = ColorCorrectionMode.NO_FILTER_MODE,
                            blurPower: Float = 0.0f,
                            private var beautificationEnabled: Boolean = false,
                            segmentationGap: Int = 0,
                            faceDetectionGap: Int = 2,
                            colorFilterStrength: Float = 0.0f,
                            private val inputType: PipelineInputType,
                            orientationChangeListener: OrientationChangeListener? = null) {

    /**
     * Graph asset names and graph stream names. Each stream name is sent on every frame, so a name
     * the graph does not declare makes that frame's packet sending fail; the failure is logged in
     * the will-add-frame listener.
     */
    companion object PipelineConst {
        private const val CPU_INPUT_GRAPH_NAME = "mobile_cpu.binarypb"
        private const val CPU_INPUT_VIDEO_STREAM_NAME = "input_video_cpu"
        private const val CPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_cpu"

        private const val GPU_INPUT_GRAPH_NAME = "mobile_gpu.binarypb"
        private const val GPU_INPUT_VIDEO_STREAM_NAME = "input_video" //For GPU
        private const val GPU_OUTPUT_VIDEO_STREAM_NAME = "output_video_gpu" //For GPU

        private const val INPUT_FLIP_STREAM_NAME = "flip_stream"
        private const val INPUT_ZOOM_LEVEL_STREAM_NAME = "zoom_level"
        private const val COLOR_PALETTE_STREAM = "palette_image"
        private const val ALLOW_SEGMENTATION_STREAM = "allow_segmentation_stream"
        private const val ENABLE_BEAUTIFICATION = "enable_beautification"
        private const val ALLOW_FACE_DETECTION_STREAM = "allow_face_detection_stream"
        private const val BEAUTIFICATION_POWER = "beautification_power"
        private const val BACKGROUND_IMAGE_STREAM = "background_image"
        private const val COLOR_CORRECTION_MODE = "color_correction_mode"
        private const val COLOR_GRADING_IMAGE_REF_STREAM = "color_grading_image"
        private const val IMAGE_FILTER_STREAM = "image_filter"
        private const val LUT_SIZE_STREAM = "lut_size"
        private const val CALCULATOR_MODE = "calculator_mode"
        private const val SEGMENTATION_REQUIRED = "segmentation_required"
        private const val BLUR_REQUIRED = "blur_required"
        private const val BLUR_POWER = "blur_power"
        private const val COLOR_FILTER_STRENGTH = "color_filter_strength"
        private const val ORIENTATION_STREAM = "output_stream_number"
        private const val PREMODEL_ROTATION_STREAM = "premodel_rotation"
        private const val POSTMODEL_ROTATION_STREAM = "postmodel_rotation"
        private const val LOW_LIGHT_LUT_SIZE_STREAM = "low_light_lut_size"
        private const val ALLOW_LOW_LIGHT_STREAM = "allow_low_light_stream"
        private const val LOW_LIGHT_LUT_UPDATE_REQUIRED = "low_light_lut_update_required"
        private const val PRESET_LUT_UPDATE_REQUIRED = "preset_lut_update_required"
        private const val COLOR_GRADING_LUT_UPDATE_REQUIRED = "color_grading_lut_update_required"
        private const val LUT_DATA_REQUIRED = "lut_data_required"
        private const val COLOR_CORRECTION_LUT_UPDATE_REQUIRED = "color_correction_lut_update_required"
        private const val IS_SHARPNESS_ENABLED = "is_sharpness_enabled"
        private const val SHARPNESS_POWER = "sharpness_power"
    }

    private var background = background
    private var gradingReference = gradingReference

    var mode = mode
    var colorCorrectionMode = colorCorrectionMode
    private val eglManager = EglManager(null) //Must be before processor initialization
    private var processor: FrameProcessor? = null
    internal var onFrameAvailableListener: OnFrameAvailableListener? = null
    var blurPower = blurPower
        set(power) {
            // require throws IllegalArgumentException for values outside 0..1 inclusive, and the
            // previous value is kept.
            require(power in 0f..1f) { "Blur power value must be between 0 and 1." }
            field = power
        }
    /**
     * Stored as a fraction of the integer zoom level, so level 150 gives 1.5f. A value of 0 keeps
     * the face detection flag false on every frame.
     */
    private var zoom = 0f
    internal var horizontalFlip = false
    /**
     * Read only in initPipeline, where it sets the Y flip of the surface output once.
     */
    internal var verticalFlip = true
    /**
     * 1x1 placeholder sent instead of the background while the mode is REMOVE.
     */
    private var emptyPacketBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var packetCreator: AndroidPacketCreator? = null
    /**
     * Filled by initInputSidePackets, which must happen before setInputSidePackets hands the map
     * to the processor.
     */
    private val sidePackets = HashMap<String, Packet>()
    /**
     * Start of the current FPS window in milliseconds. Because it starts at 0, the first output
     * packet reports immediately.
     */
    private var lastTime: Long = 0
    private var fps = 0
    /**
     * Starts true in low-light mode so the first frame asks the graph to build the low-light LUT.
     * Afterwards it is only set again by updateLowLightLut.
     */
    private var isLowLightLutUpdateRequired = colorCorrectionMode == ColorCorrectionMode.LOW_LIGHT_MODE
    var imageFilter: CubeImageFilter = CubeImageFilter()
    private val resourceProvider = ResourceProvider(context)
    private var palette = resourceProvider.getColorCorrectionPalette()
    private var beautificationPower = 0f
    var segmentationGap = segmentationGap
        set(gapSize) {
            field = gapSize
            // Resetting the counter to 0 makes the very next frame allow segmentation, whatever
            // the new gap.
            segmentationFrameCount = 0
        }
    var faceDetectionGap = faceDetectionGap
        set(gapSize) {
            field = gapSize
            // Resetting to 0 lets the next frame allow face detection, as long as zoom is
            // non-zero.
            faceDetectionFrameCount = 0
        }
    var colorFilterStrength = colorFilterStrength
        set(strength) {
            require(strength in 0f..1f) { "Color filter strength value must be between 0 and 1." }
            field = strength
        }
    /**
     * Each counter cycles from 0 up to its gap and back to 0. A model is allowed only on frames
     * where its counter is 0.
     */
    private var segmentationFrameCount = 0
    private var faceDetectionFrameCount = 0
    var sharpeningStrength = 0f
        set(strength) {
            require(strength in 0f..1f) { "Sharpening filter strength value must be between 0 and 1." }
            field = strength
        }
    private var isSharpnessEnabled = false
    private val orientationHandler = OrientationHandler(context, segmentationMode, orientationChangeListener)
    var segmentationMode = segmentationMode
        set(mode) {
            field = mode
            // Forwarded so the rotation values sent per frame follow the new mode.
            orientationHandler.updateSegmentationMode(mode)
        }
    /**
     * True once a grading LUT request has been sent for the current reference.
     * setGradingReferenceImage clears it when the image changes.
     */
    private var isGradingLutGenerated = false

    val eglContext: EGLContext?
        get() = eglManager.context

    /**
     * @throws NullPointerException Is thrown if frame processor is
     * not initialized and of accessing getter
     * */
    val frameProcessor: FrameProcessor
        get() = this@PipelineCore.processor
                ?: throw NullPointerException("Frame processor is not initialized!")

    init {
        initPipeline()
    }

    /**
     * The order matters: packetCreator must exist before side packets are built, and side packets
     * and listeners are attached to the processor before frames arrive.
     */
    private fun initPipeline() {
        orientationHandler.enable()
        processor = FrameProcessor(context,
                eglManager.nativeContext,
                if (inputType == PipelineInputType.CPU_BITMAP) CPU_INPUT_GRAPH_NAME else GPU_INPUT_GRAPH_NAME,
                if (inputType == PipelineInputType.CPU_BITMAP) CPU_INPUT_VIDEO_STREAM_NAME else GPU_INPUT_VIDEO_STREAM_NAME,
                CPU_OUTPUT_VIDEO_STREAM_NAME)
        // Asynchronous graph errors are only logged, so the pipeline keeps running after them.
        processor?.setAsynchronousErrorListener { error ->
            Log.w("SelveNo", "Internal frame processor error")
            error.message?.let { Log.w("SelveNo", it) }
        }
        packetCreator = processor?.packetCreator
        initInputSidePackets()
        processor?.let { frameProcessor ->
            if (inputType == PipelineInputType.CPU_BITMAP) {
                frameProcessor.setVideoInputStreamCpu(CPU_INPUT_VIDEO_STREAM_NAME)
            }
            // The null-safe call means that with no surface output, the flip is simply not
            // applied.
            frameProcessor.videoSurfaceOutput?.setFlipY(verticalFlip)

            frameProcessor.setInputSidePackets(sidePackets)

            // Runs before each input frame. It sends one packet per stream with the frame's
            // timestamp, so the graph sees one consistent set of settings for every frame.
            frameProcessor.setOnWillAddFrameListener { timestamp ->
                try {
                    frameProcessor.graph.addConsumablePacketToInputStream(INPUT_FLIP_STREAM_NAME, frameProcessor.packetCreator.createBool(horizontalFlip), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(INPUT_ZOOM_LEVEL_STREAM_NAME, frameProcessor.packetCreator.createFloat32(zoom), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(CALCULATOR_MODE, frameProcessor.packetCreator.createInt32(mode.code), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(BLUR_REQUIRED, frameProcessor.packetCreator.createBool(mode == PipelineMode.BLUR), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(BLUR_POWER, frameProcessor.packetCreator.createFloat32(blurPower), timestamp)
                    // Face detection is allowed only when its counter is 0 and zoom is non-zero.
                    frameProcessor.graph.addConsumablePacketToInputStream(ALLOW_FACE_DETECTION_STREAM, frameProcessor.packetCreator.createBool((faceDetectionFrameCount == 0) and (zoom != 0.0f)), timestamp)
                    // The segmentation model is needed for any effect mode, and for beautification
                    // even in NO_EFFECT mode.
                    frameProcessor.graph.addConsumablePacketToInputStream(SEGMENTATION_REQUIRED, frameProcessor.packetCreator.createBool((mode != PipelineMode.NO_EFFECT) or beautificationEnabled), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(ALLOW_SEGMENTATION_STREAM, frameProcessor.packetCreator.createBool(segmentationFrameCount == 0), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(ENABLE_BEAUTIFICATION, frameProcessor.packetCreator.createBool(beautificationEnabled), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(BEAUTIFICATION_POWER, frameProcessor.packetCreator.createFloat32(beautificationPower), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(BACKGROUND_IMAGE_STREAM,
                            frameProcessor.packetCreator.createRgbaImageFrame(if (mode == PipelineMode.REMOVE) emptyPacketBitmap else background), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(IMAGE_FILTER_STREAM, frameProcessor.packetCreator.createInt32Array(imageFilter.filterData), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(COLOR_GRADING_IMAGE_REF_STREAM, frameProcessor.packetCreator.createRgbaImageFrame(gradingReference), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(COLOR_CORRECTION_MODE, frameProcessor.packetCreator.createInt32(colorCorrectionMode.code), timestamp)
                    // PRESET_MODE uses the size of the current filter, NO_FILTER_MODE sends 0, and
                    // every other mode sends a fixed 33.
                    frameProcessor.graph.addConsumablePacketToInputStream(LUT_SIZE_STREAM,
                            frameProcessor.packetCreator.createInt32(when (colorCorrectionMode) {
                                ColorCorrectionMode.COLOR_CORRECTION_MODE -> 33
                                ColorCorrectionMode.NO_FILTER_MODE -> 0
                                ColorCorrectionMode.PRESET_MODE -> imageFilter.filterSize
                                ColorCorrectionMode.COLOR_GRADING_MODE -> 33
                                ColorCorrectionMode.LOW_LIGHT_MODE -> 33
                            }), timestamp)
                    // Worked example with gap 2: the counter goes 0, 1, 2, 0, so frames 1, 4, 7…
                    // allow the model. With gap 0 the counter stays 0 and every frame allows it.
                    // If a send above throws, these updates are skipped for that frame.
                    faceDetectionFrameCount = if (faceDetectionFrameCount != faceDetectionGap) faceDetectionFrameCount + 1 else 0
                    segmentationFrameCount = if (segmentationFrameCount != segmentationGap) segmentationFrameCount + 1 else 0
                    frameProcessor.graph.addConsumablePacketToInputStream(PREMODEL_ROTATION_STREAM, frameProcessor.packetCreator.createInt32(orientationHandler.requireBeforeRotation()), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(POSTMODEL_ROTATION_STREAM, frameProcessor.packetCreator.createInt32(orientationHandler.requireAfterRotation()), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(ORIENTATION_STREAM, frameProcessor.packetCreator.createInt32(orientationHandler.requireFactOrientation()), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(LOW_LIGHT_LUT_SIZE_STREAM, frameProcessor.packetCreator.createInt32(33), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(ALLOW_LOW_LIGHT_STREAM, frameProcessor.packetCreator.createBool(colorCorrectionMode == ColorCorrectionMode.LOW_LIGHT_MODE), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(LOW_LIGHT_LUT_UPDATE_REQUIRED, frameProcessor.packetCreator.createBool(isLowLightLutUpdateRequired), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(COLOR_CORRECTION_LUT_UPDATE_REQUIRED, frameProcessor.packetCreator.createBool(colorCorrectionMode == ColorCorrectionMode.COLOR_CORRECTION_MODE), timestamp)
                    // True only on the first frame in grading mode after the reference changes.
                    // The block below then marks the LUT as generated.
                    frameProcessor.graph.addConsumablePacketToInputStream(COLOR_GRADING_LUT_UPDATE_REQUIRED, frameProcessor.packetCreator.createBool((colorCorrectionMode == ColorCorrectionMode.COLOR_GRADING_MODE) and !isGradingLutGenerated), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(PRESET_LUT_UPDATE_REQUIRED, frameProcessor.packetCreator.createBool((colorCorrectionMode == ColorCorrectionMode.PRESET_MODE)), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(LUT_DATA_REQUIRED, frameProcessor.packetCreator.createBool((colorCorrectionMode != ColorCorrectionMode.NO_FILTER_MODE)), timestamp)
                    if (!isGradingLutGenerated && colorCorrectionMode == ColorCorrectionMode.COLOR_GRADING_MODE) {
                        isGradingLutGenerated = true //to skip lut generation
                    }
                    // Cleared after every frame, so a low-light LUT update is requested on only
                    // one frame per updateLowLightLut call.
                    isLowLightLutUpdateRequired = false //prevents from constant updating
                    frameProcessor.graph.addConsumablePacketToInputStream(COLOR_FILTER_STRENGTH, frameProcessor.packetCreator.createFloat32(colorFilterStrength), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(IS_SHARPNESS_ENABLED, frameProcessor.packetCreator.createBool(isSharpnessEnabled), timestamp)
                    frameProcessor.graph.addConsumablePacketToInputStream(SHARPNESS_POWER, frameProcessor.packetCreator.createFloat32(sharpeningStrength), timestamp)
                } catch (e: MediaPipeException) {
                    // Packets sent before the failing one stay queued, and the remaining settings
                    // are not sent for that frame.
                    Log.e("MEDIAPIPE", e.statusMessage)
                }
            }
            // Registered only when a listener was given at construction. Setting a listener later
            // has no effect.
            fpsListener?.let {
                frameProcessor.addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) { packet ->
                    val currentTime = System.currentTimeMillis()
                    fps++
                    if (currentTime > lastTime + 1000) {
                        it.onFPSChanged(fps)
                        lastTime = currentTime
                        fps = 0
                    }
                }
            }
            // Converts each output packet into an RGBA bitmap for the current listener. Setting
            // the listener to null drops frames without unregistering this callback.
            frameProcessor.addPacketCallback(CPU_OUTPUT_VIDEO_STREAM_NAME) { packet ->
                onFrameAvailableListener?.let { listener ->
                    val packetValid = (PacketGetter.getImageHeight(packet) != 0) and (PacketGetter.getImageHeight(packet) != 0)
                    if (packetValid) {
                        listener.onNewFrame(AndroidPacketGetter.getBitmapFromRgba(packet), packet.timestamp)
                    } else {
                        Log.e("MEDIAPIPE", "Corrupted frame. Skipped.")
                    }
                }
            }
        }
    }

    /**
     * Stops orientation updates, detaches the per-frame listener and the output surface, then
     * closes the processor before releasing the EGL context it was created on. After this,
     * frameProcessor throws.
     */
    fun release() {
        orientationHandler.disable()
        onFrameAvailableListener = null
        processor?.run {
            setOnWillAddFrameListener(null)
            videoSurfaceOutput?.setSurface(null)
            close()
        }
        processor = null
        eglManager.release()
    }

    /**
     * Does nothing once release has run, because processor is null by then.
     */
    fun setSurface(surface: Surface?) {
        processor?.videoSurfaceOutput?.setSurface(surface)
    }

    private fun initInputSidePackets() {
        // The palette is converted once here. Later palette changes would not reach the graph,
        // since side packets are set only during init.
        packetCreator?.let { sidePackets[COLOR_PALETTE_STREAM] = it.createRgbImageFrame(palette) }
    }

    fun setZoomLevel(zoomLevel: Int) {
        // Worked example: a level of 250 gives 2.5f, and 0 turns face detection off.
        zoom = zoomLevel / 100f
    }

    fun getZoomLevel(): Int {
        // The value is truncated, so a zoom of 1.257f returns 125.
        return (zoom * 100).toInt()
    }

    fun enableBeautification(enable: Boolean) {
        beautificationEnabled = enable
    }

    fun isBeautificationEnabled(): Boolean {
        return beautificationEnabled
    }

    fun setBeautificationPower(power: Float) {
        // Not range-checked, unlike blur and sharpening. The value is sent as given on every
        // frame.
        beautificationPower = power
    }

    fun setBackground(bitmap: Bitmap) {
        // Stores a copy converted to the current background's config. The copy is not mutable, so
        // later edits to the caller's bitmap do not reach the pipeline.
        background = bitmap.copy(background.config!!, false)
    }

    fun setGradingReferenceImage(bitmap: Bitmap) {
        // A wrong config is only logged, and the image is still used.
        if (bitmap.config != Bitmap.Config.ARGB_8888) {
            Log.w("SelveNo", "Wrong bitmap config. It must be ARGB_8888.")
        }
        // The comparison is against the stored 700x700 copy, so a source of any other size always
        // counts as changed. A change clears isGradingLutGenerated, so the next grading-mode frame
        // requests a new LUT.
        if (!bitmap.sameAs(gradingReference)) {
            gradingReference = Bitmap.createScaledBitmap(bitmap, 700, 700, false)
            isGradingLutGenerated = false
        }
    }

    fun isFlippedX(): Boolean {
        return horizontalFlip
    }

    fun updateLowLightLut() {
        // The flag is consumed by the next frame sent while the listener runs, whatever the
        // current mode.
        isLowLightLutUpdateRequired = true
    }

    fun enableSharpening(sharpnessEnabled: Boolean) {
        // Sharpening strength is kept separately in sharpeningStrength. Both values are sent on
        // every frame.
        isSharpnessEnabled = sharpnessEnabled
    }

    fun setOrientationChangeListener(listener: OrientationChangeListener?) {
        // Replaces the listener held by the orientation handler. Passing null clears it.
        orientationHandler.setOrientationChangedListener(listener)
    }

}
