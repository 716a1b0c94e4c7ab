package com.BriteTor.Ta.UiComponents.Opengl

/**
 * The IAnimatedBitmap interface represents an animated bitmap.
 * It defines the properties of the animation, such as duration and animation frames.
 */
interface IAnimatedBitmap {

    /**
     * Duration of the animation in milliseconds.
     */
    val durationMillis: Long

    /**
     * Array of ITimeLinedBitmap objects representing the animation frames.
     */
    val animation: Array<ITimeLinedBitmap>
}
