package com.BriteTor.Ta.UiComponents.Opengl

import android.graphics.Bitmap

/**
 * The ITimeLinedBitmap interface represents a bitmap with a specific start time.
 * It serves as a data model for storing the bitmap and its start time.
 */
interface ITimeLinedBitmap {

    /**
     * Start time of the bitmap in milliseconds.
     */
    val startMillis: Long

    /**
     * The bitmap associated with the start time.
     */
    val bitmap: Bitmap
}
