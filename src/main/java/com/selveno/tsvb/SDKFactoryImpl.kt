/*
 * Implements the factory by passing each argument on to a concrete pipeline class: full or lite,
 * image or camera. The synchronous methods return the new pipeline. The async methods build an
 * image pipeline, register a frame listener that clears itself and hands the pipeline to the
 * callback, and then push a 640x480 warm-up bitmap through process. The listener must be in place
 * before that warm-up call, or the first frame would have no one to notify.
 */
package com.selveno.tsvb

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import com.selveno.tsvb.frame.factory.FrameFactory
import com.selveno.tsvb.frame.factory.FrameFactoryImpl
import com.selveno.tsvb.pipeline.CameraPipeline
import com.selveno.tsvb.pipeline.CameraPipelineImpl
import com.selveno.tsvb.pipeline.ColorCorrectionMode
import com.selveno.tsvb.pipeline.ImagePipeline
import com.selveno.tsvb.pipeline.ImagePipelineImpl
import com.selveno.tsvb.pipeline.LiteCameraPipelineImpl
import com.selveno.tsvb.pipeline.LiteImagePipelineImpl
import com.selveno.tsvb.pipeline.OrientationChangeListener
import com.selveno.tsvb.pipeline.PipelineMode
import com.selveno.tsvb.pipeline.SegmentationMode

internal class SDKFactoryImpl : SDKFactory {

    /**
     * Builds a new FrameFactoryImpl on every call; nothing is cached or shared between callers.
     */
    @Deprecated(message = "Use [ImagePipeline.process()] directly.")
    override fun createFrameFactory(): FrameFactory = FrameFactoryImpl()

    /**
     * Arguments reach CameraPipelineImpl by position and in a different order from this signature.
     * Adjacent parameters share types, such as segmentationGap and faceDetectionGap (Int) and
     * blurPower and colorFilterStrength (Float). A swap would still compile, so check the mapping
     * whenever either signature changes.
     */
    override fun createCameraPipeline(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        colorCorrectionMode: ColorCorrectionMode,
        background: Bitmap,
        gradingReference: Bitmap,
        segmentationGap: Int,
        faceDetectionGap: Int,
        blurPower: Float,
        colorFilterStrength: Float,
        isBeautificationEnabled: Boolean,
        fpsListener: FPSListener?,
        orientationChangeListener: OrientationChangeListener?,
        resolution: Size,
        camera: Camera
    ): CameraPipeline =
        CameraPipelineImpl(
            context,
            segmentationMode,
            background,
            gradingReference,
            blurPower,
            isBeautificationEnabled,
            fpsListener,
            mode,
            colorCorrectionMode,
            resolution,
            camera,
            segmentationGap,
            faceDetectionGap,
            colorFilterStrength,
            orientationChangeListener
        )

    /**
     * Also positional, in an order that differs from both this signature and the camera
     * constructor. createImagePipelineAsync repeats this same argument list, so keep the two in
     * step.
     */
    override fun createImagePipeline(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        colorCorrectionMode: ColorCorrectionMode,
        background: Bitmap,
        gradingReference: Bitmap,
        segmentationGap: Int,
        blurPower: Float,
        faceDetectionGap: Int,
        colorFilterStrength: Float,
        isBeautificationEnabled: Boolean,
        fpsListener: FPSListener?
    ): ImagePipeline =
        ImagePipelineImpl(
            context,
            mode,
            segmentationMode,
            background,
            gradingReference,
            blurPower,
            isBeautificationEnabled,
            colorCorrectionMode,
            fpsListener,
            segmentationGap,
            faceDetectionGap,
            colorFilterStrength
        )

    /**
     * Only the lite subset of settings is passed on: there is no colour correction, grading
     * reference, gaps or beautification.
     */
    override fun createLiteImagePipeline(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        background: Bitmap,
        blurPower: Float,
        fpsListener: FPSListener?
    ): ImagePipeline =
        LiteImagePipelineImpl(
            context,
            segmentationMode,
            background,
            mode,
            blurPower,
            fpsListener
        )

    /**
     * Named arguments make this call independent of constructor order. pipelineMode maps to mode
     * and camera maps to cameraFacing.
     */
    override fun createLiteCameraPipeline(
        context: Context,
        pipelineMode: PipelineMode,
        blurPower: Float,
        background: Bitmap,
        resolution: Size,
        camera: Camera,
        segmentationMode: SegmentationMode,
        orientationChangeListener: OrientationChangeListener?,
        fpsListener: FPSListener?
    ): CameraPipeline =
        LiteCameraPipelineImpl(
            context,
            fpsListener = fpsListener,
            segmentationMode = segmentationMode,
            mode = pipelineMode,
            background = background,
            blurPower = blurPower,
            resolution = resolution,
            cameraFacing = camera,
            orientationChangeListener = orientationChangeListener
        )

    override fun createImagePipelineAsync(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        colorCorrectionMode: ColorCorrectionMode,
        background: Bitmap,
        gradingReference: Bitmap,
        segmentationGap: Int,
        blurPower: Float,
        faceDetectionGap: Int,
        colorFilterStrength: Float,
        isBeautificationEnabled: Boolean,
        fpsListener: FPSListener?,
        callback: (ImagePipeline) -> Unit
    ) {
        // Same construction and argument order as createImagePipeline, written out here rather
        // than calling that method.
        val pipeline = ImagePipelineImpl(
            context,
            mode,
            segmentationMode,
            background,
            gradingReference,
            blurPower,
            isBeautificationEnabled,
            colorCorrectionMode,
            fpsListener,
            segmentationGap,
            faceDetectionGap,
            colorFilterStrength
        )
        // Hands the pipeline to the callback once the first frame has been processed.
        pipeline.setOnFrameAvailableListener { _, _ ->
            pipeline.setOnFrameAvailableListener(null)
            // The listener is cleared before the callback runs, so later frames cannot invoke the
            // callback again and it receives the pipeline at most once.
            callback.invoke(pipeline)
        }

        // Warming up pipeline.
        val warmUpBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        // Gives the pipeline a first frame to process so that the one-shot listener above fires.
        // If processing never yields a frame, the callback is never called.
        pipeline.process(warmUpBitmap)
    }

    override fun createLiteImagePipelineAsync(
        context: Context,
        mode: PipelineMode,
        segmentationMode: SegmentationMode,
        background: Bitmap,
        blurPower: Float,
        fpsListener: FPSListener?,
        callback: (ImagePipeline) -> Unit
    ) {
        // Unlike the full async variant, this delegates to createLiteImagePipeline, so both paths
        // build the pipeline the same way.
        val pipeline = createLiteImagePipeline(context, mode, segmentationMode, background, blurPower, fpsListener)
        pipeline.setOnFrameAvailableListener { _, _ ->
            pipeline.setOnFrameAvailableListener(null)
            callback.invoke(pipeline)
        }
        // Same warm-up as the full variant: a 640x480 ARGB_8888 bitmap sent through process after
        // the listener is registered.
        val warmUpBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        pipeline.process(warmUpBitmap)
    }
}
