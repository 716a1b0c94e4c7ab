package com.selveno.tsvb

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import com.selveno.tsvb.frame.factory.FrameFactory
import com.selveno.tsvb.pipeline.CameraPipeline
import com.selveno.tsvb.pipeline.ColorCorrectionMode
import com.selveno.tsvb.pipeline.ImagePipeline
import com.selveno.tsvb.pipeline.OrientationChangeListener
import com.selveno.tsvb.pipeline.PipelineMode
import com.selveno.tsvb.pipeline.SegmentationMode

/**
 * A factory for creating segmentation pipelines.
 */
interface SDKFactory {

    /**
     * NOTE : use [ImagePipeline.process()] directly
     *
     * This method is ***deprecated***, its functionality is available in [ImagePipeline]. To see more about
     * creating pipeline and processing methods see [createImagePipeline],
     * [createImagePipelineAsync],
     * [createLiteImagePipeline],
     * [createLiteImagePipelineAsync],
     * [ImagePipeline.process],
     * [ImagePipeline.setOnFrameAvailableListener]
     * */
    @Deprecated(message = "Use [ImagePipeline.process()] directly.")
    fun createFrameFactory(): FrameFactory

    // Full version
    /**
     * Creates an [ImagePipeline] that processes the frames passed to it.
     */
    fun createImagePipeline(
        // --- Common ---
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        colorCorrectionMode: ColorCorrectionMode = ColorCorrectionMode.NO_FILTER_MODE,

        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        gradingReference: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),

        // Advanced configuration. Should be passed if default values are not appropriate.
        segmentationGap: Int = 0,
        blurPower: Float = 0.0f,
        faceDetectionGap: Int = 0,
        colorFilterStrength: Float = 0.0f,
        isBeautificationEnabled: Boolean = false,

        fpsListener: FPSListener? = null
    ): ImagePipeline

    /**
     * Creates an [ImagePipeline] like [createImagePipeline] and passes it to [callback]
     * once it has processed its first frame.
     */
    fun createImagePipelineAsync(
        // --- Common ---
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        colorCorrectionMode: ColorCorrectionMode = ColorCorrectionMode.NO_FILTER_MODE,

        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        gradingReference: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),

        // Advanced configuration. Should be passed if default values are not appropriate.
        segmentationGap: Int = 0,
        blurPower: Float = 0.0f,
        faceDetectionGap: Int = 0,
        colorFilterStrength: Float = 0.0f,
        isBeautificationEnabled: Boolean = false,

        fpsListener: FPSListener? = null,
        callback: (ImagePipeline) -> Unit
    )

    /**
     * Creates a lite [ImagePipeline] that processes the frames passed to it.
     */
    fun createLiteImagePipeline(
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,

        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),

        // Advanced configuration. Should be passed if default values are not appropriate.
        blurPower: Float = 0.0f,

        fpsListener: FPSListener? = null
    ): ImagePipeline

    /**
     * Creates a lite [ImagePipeline] like [createLiteImagePipeline] and passes it to [callback]
     * once it has processed its first frame.
     */
    fun createLiteImagePipelineAsync(
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,

        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),

        // Advanced configuration. Should be passed if default values are not appropriate.
        blurPower: Float = 0.0f,

        fpsListener: FPSListener? = null,
        callback: (ImagePipeline) -> Unit
    )

    /**
     * Creates pipeline using camera directly. Lets you to operate with captured frames directly.
     *
     * @param orientationChangeListener custom orientation change listener.
     * */
    fun createCameraPipeline(
        // --- Common ---
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        colorCorrectionMode: ColorCorrectionMode = ColorCorrectionMode.NO_FILTER_MODE,

        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        gradingReference: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),

        // Advanced configuration. Should be passed if default values are not appropriate.
        segmentationGap: Int = 0,
        faceDetectionGap: Int = 0,
        blurPower: Float = 0.0f,
        colorFilterStrength: Float = 0.0f,
        isBeautificationEnabled: Boolean = false,

        fpsListener: FPSListener? = null,
        orientationChangeListener: OrientationChangeListener? = null,

        // defaults
        resolution: Size = Size(1280, 720),
        camera: Camera = Camera.FRONT
    ): CameraPipeline

    /**
     * Unlike createCameraPipeline, the mode parameter here is named pipelineMode, and blurPower
     * comes before background. Callers switching between the two factories with positional
     * arguments must reorder them; named arguments avoid this. Left unset, the defaults are
     * 1280x720 resolution, the front camera, SegmentationMode.AUTO and a 1x1 ARGB_8888 background.
     * There are no color correction, grading reference, gap or beautification settings.
     */
    fun createLiteCameraPipeline(
        context: Context,
        pipelineMode: PipelineMode = PipelineMode.NO_EFFECT,
        blurPower: Float = 0.0f,
        background: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
        resolution: Size = Size(1280, 720),
        camera: Camera = Camera.FRONT,
        segmentationMode: SegmentationMode = SegmentationMode.AUTO,
        orientationChangeListener: OrientationChangeListener? = null,
        fpsListener: FPSListener? = null,
    ): CameraPipeline
}
