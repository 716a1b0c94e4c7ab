/*
 * Feeds CPU-side frames (bitmaps, camera images or legacy Frame wrappers) into a PipelineCore that
 * is built for bitmap input, handing each frame and a timestamp to the core's frame processor.
 * Camera images are first turned into a Bitmap by packing their planes as NV21 and decoding a JPEG
 * made from them. Nearly every other method reads or writes a setting on the core directly. After
 * release(), incoming frames are dropped, while the setters still reach the core.
 */
package com.selveno.tsvb.pipeline

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.view.Surface
import androidx.annotation.FloatRange

import com.selveno.tsvb.FPSListener
import com.selveno.tsvb.frame.ARGBFrame
import com.selveno.tsvb.frame.Frame
import com.selveno.tsvb.frame.ImageFormat
import com.selveno.tsvb.frame.YUV420Frame
import com.selveno.tsvb.models.CubeImageFilter

import java.io.ByteArrayOutputStream

/**
 * The constructor arguments are used only to build the core, so later changes go through the
 * setters.
 */
class ImagePipelineImpl(
    context: Context,
    mode: PipelineMode,
    segmentationMode: SegmentationMode,
    background: Bitmap,
    gradingReference: Bitmap,
    blurPower: Float,
    isBeautificationEnabled: Boolean,
    colorCorrectionMode: ColorCorrectionMode,
    fpsListener: FPSListener?,
    segmentationGap: Int,
    faceDetectionGap: Int,
    @FloatRange(from = 0.0, to = 1.0) colorFilterStrength: Float = 0f,
) : ImagePipeline {
    /**
     * Fallback timestamp for frames sent without one; it goes up by one for every accepted frame,
     * even those with an explicit timestamp, so after three timed frames the next untimed frame
     * gets 3.
     */
    private var timestamp: Long = 0
    /**
     * inputType is fixed to CPU_BITMAP, which matches every process path ending in a Bitmap handed
     * to the frame processor.
     */
    private val core = PipelineCore(
        context = context,
        segmentationMode = segmentationMode,
        fpsListener = fpsListener,
        background = background,
        gradingReference = gradingReference,
        mode = mode,
        colorCorrectionMode = colorCorrectionMode,
        blurPower = blurPower,
        beautificationEnabled = isBeautificationEnabled,
        segmentationGap = segmentationGap,
        faceDetectionGap = faceDetectionGap,
        colorFilterStrength = colorFilterStrength,
        inputType = PipelineInputType.CPU_BITMAP,
    )

    @Deprecated("Use methods for bitmap/image instance directly")
    override fun process(frame: Frame) {
        // The casts below rely on frameFormat() matching the concrete Frame subclass; formats
        // other than ARGB and YUV420 are ignored.
        when (frame.frameFormat()) {
            ImageFormat.ARGB -> {
                process((frame as ARGBFrame).data)
            }
            ImageFormat.YUV420 -> {
                // Overload resolution on the type of data decides which process method runs here.
                process((frame as YUV420Frame).data)
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Uses the internal counter as the timestamp, so untimed frames get increasing values.
     */
    override fun process(frame: Bitmap) {
        process(frame, timestamp)
    }

    override fun process(frame: Bitmap, timestamp: Long) {
        // Frames arriving after release() are discarded and do not advance the counter.
        if (!isReleased) {
            core.frameProcessor.onNewFrame(frame, timestamp)
            this.timestamp++
        }
    }

    /**
     * The conversion runs on the calling thread and includes a JPEG encode and decode for every
     * frame.
     */
    override fun process(frame: Image) {
        process(createYUV420(frame))
    }

    override fun process(frame: Image, timestamp: Long) {
        process(createYUV420(frame), timestamp)
    }

    override fun getMode(): PipelineMode {
        return core.mode
    }

    override fun setMode(mode: PipelineMode) {
        core.mode = mode
    }

    override fun getBlurPower(): Float {
        return core.blurPower
    }

    override fun setBlurPower(power: Float) {
        core.blurPower = power
    }

    override fun getSegmentationGap(): Int {
        return core.segmentationGap
    }

    override fun setSegmentationGap(gapSize: Int) {
        core.segmentationGap = gapSize
    }

    override fun getFaceDetectionGap(): Int {
        return core.faceDetectionGap
    }

    override fun setFaceDetectionGap(gapSize: Int) {
        core.faceDetectionGap = gapSize
    }

    override fun isFlippedX(): Boolean {
        return core.isFlippedX()
    }

    override fun setZoomLevel(zoomLevel: Int) {
        core.setZoomLevel(zoomLevel)
    }

    override fun getZoomLevel(): Int {
        return core.getZoomLevel()
    }

    override fun setImageFilter(filter: CubeImageFilter) {
        core.imageFilter = filter
    }

    override fun getImageFilter(): CubeImageFilter {
        return core.imageFilter
    }

    override fun isBeautificationEnabled(): Boolean {
        return core.isBeautificationEnabled()
    }

    override fun setColorCorrectionMode(mode: ColorCorrectionMode) {
        core.colorCorrectionMode = mode
    }

    override fun getColorCorrectionMode(): ColorCorrectionMode {
        return core.colorCorrectionMode
    }

    override fun getColorFilterStrength(): Float {
        return core.colorFilterStrength
    }

    override fun setColorFilterStrength(@FloatRange(from = 0.0, to = 1.0) strength: Float) {
        core.colorFilterStrength = strength
    }

    override fun getSegmentationMode(): SegmentationMode {
        return core.segmentationMode
    }

    override fun setSegmentationMode(mode: SegmentationMode) {
        core.segmentationMode = mode
    }

    /**
     * Throws on every call, including with a null listener.
     */
    override fun setOrientationChangeListener(listener: OrientationChangeListener?) {
        throw NotImplementedError("Orientation changed listener is not supported for ImagePipeline")
    }

    override fun setOutputSurface(surface: Surface?) {
        return core.setSurface(surface)
    }

    override fun setFlipX(horizontalFlip: Boolean) {
        core.horizontalFlip = horizontalFlip
    }

    override fun setBeautificationPower(power: Float) {
        core.setBeautificationPower(power)
    }

    override fun enableBeautification(enable: Boolean) {
        core.enableBeautification(enable)
    }

    override fun updateLowLightLut() {
        core.updateLowLightLut()
    }

    override fun setBackground(bitmap: Bitmap) {
        core.setBackground(bitmap)
    }

    override fun setColorGradingReferenceImage(bitmap: Bitmap) {
        core.setGradingReferenceImage(bitmap)
    }

    /**
     * Set once by release() and never cleared, so a released pipeline cannot take frames again.
     */
    private var isReleased: Boolean = false

    /**
     * The flag is set before teardown, so a process call made after this point returns without
     * touching the core; the surface and frame listener are detached before the core itself is
     * released.
     */
    override fun release() {
        isReleased = true
        core.setSurface(null)
        core.onFrameAvailableListener = null
        core.release()
    }

    override fun enableSharpening(sharpnessEnabled: Boolean) {
        core.enableSharpening(sharpnessEnabled)
    }

    override fun getSharpeningStrength(): Float {
        return core.sharpeningStrength
    }

    override fun setSharpeningStrength(strength: Float) {
        core.sharpeningStrength = strength
    }

    override fun setOnFrameAvailableListener(listener: OnFrameAvailableListener?) {
        core.onFrameAvailableListener = listener
    }

    // Converts a YUV_420_888 image to a bitmap by packing Y and VU planes as NV21 and decoding via JPEG
    @SuppressLint("NewApi")
    private fun createYUV420(image: Image): Bitmap {
        // Any other image format throws rather than yielding a bitmap.
        if (image.format != android.graphics.ImageFormat.YUV_420_888) {
            throw RuntimeException("This image format is unsupported now. Use YUV_420_888")
        }

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        val width = image.width
        val height = image.height

        // Each plane is read with its own row and pixel strides and packed at the image width,
        // so the null strides passed below match the NV21 layout: Y rows, then interleaved VU.
        val nv21 = ByteArray(width * height + 2 * (width / 2) * (height / 2))
        // pos walks the whole array: for 640x480 the Y plane fills 307200 bytes, then 320*240 VU
        // pairs add 153600, ending exactly at 460800; the loops use the same truncated width/2 and
        // height/2 as the array size.
        var pos = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Offsets use rowStride and pixelStride, so padding at row ends and gaps between
                // samples in the source buffer are skipped.
                nv21[pos++] = yBuffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
            }
        }
        // Chroma planes hold one sample per 2x2 block of pixels, hence half the rows and half the
        // columns.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                // V is written before U because NV21 stores interleaved chroma in VU order.
                nv21[pos++] = vBuffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                nv21[pos++] = uBuffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }

        // The array was packed tightly at the image width, which is the layout this YuvImage
        // assumes.
        val yuvImage = YuvImage(
            nv21,
            android.graphics.ImageFormat.NV21,
            image.width,
            image.height,
            null
        )
        val out = ByteArrayOutputStream()
        // The JPEG covers the full frame at quality 50, so the returned bitmap carries lossy
        // compression artifacts.
        yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 50, out)
        val imageBytes: ByteArray = out.toByteArray()
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

}
