/*
 * Holds one video frame's bytes with its size, facing and rotation, and compares items by content
 * rather than by array identity.
 */
package com.BriteTor.Ta.Camera

import android.util.Size

data class VideoItem(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val isFront: Boolean,
    val rotation: Int,
    val isDummy: Boolean = false
) {
    val videoSize = Size(width, height)
    /**
     * Any rotation other than 0 or 180 counts as portrait, e.g. 90 or 270.
     */
    val isPortrait: Boolean
        get() = rotation != 0 && rotation != 180

    // rotation and isDummy are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VideoItem

        // contentEquals compares the bytes; plain array equality would compare references.
        if (!data.contentEquals(other.data)) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return isFront == other.isFront
    }

    override fun hashCode(): Int {
        // Uses the same four fields as equals, so equal items get equal hashes.
        var result = data.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + isFront.hashCode()
        return result
    }
}
