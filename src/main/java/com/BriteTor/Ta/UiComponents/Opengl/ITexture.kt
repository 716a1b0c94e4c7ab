package com.BriteTor.Ta.UiComponents.Opengl

import android.util.Size
import android.view.Surface

/**
 * An interface representing a texture that can be updated.
 */
interface ITexture {
    /**
     * The surface used for rendering the texture.
     */
    val surface: Surface

    /**
     * Sets the default buffer size of the texture.
     *
     * @param size The new size of the texture buffer.
     */
    fun setDefaultBufferSize(size: Size)

    /**
     * Updates the texture.
     *
     * @param direction The direction of the texture update.
     */
    fun updateTexture(direction: TextureDirection)
}
