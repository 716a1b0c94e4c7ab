/*
 * Defines a pipeline that takes Bitmaps: implementers must provide both Bitmap process overloads.
 * The deprecated Image and Frame overloads throw NotImplementedError by default unless an
 * implementation overrides them.
 */
package com.selveno.tsvb.pipeline

import android.graphics.Bitmap
import android.media.Image

import com.selveno.tsvb.frame.Frame

/**
 * Supports process() method for a Bitmap
 */
interface ImagePipeline : BasePipeline {
    fun process(frame: Bitmap)

    fun process(frame: Bitmap, timestamp: Long)

    @Deprecated("Use methods for bitmap/image instance directly")
    fun process(frame: Image): Unit = throw NotImplementedError("This process() call is deprecated and not supported by this pipeline")

    @Deprecated("Use methods for bitmap/image instance directly")
    fun process(frame: Image, timestamp: Long): Unit = throw NotImplementedError("This process() call is deprecated and not supported by this pipeline")

    @Deprecated("Use methods for bitmap/image instance directly")
    fun process(frame: Frame): Unit = throw NotImplementedError("This process() call is deprecated and not supported by this pipeline")
}
