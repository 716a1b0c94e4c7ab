/*
 * Frame sources whose value selects the coordinate buffer in getTexCoordinates.
 */
package com.BriteTor.Ta.UiComponents.Opengl

enum class TextureDirection {
    BackFacingCamera,
    FrontFacingCamera,
    TomskCamera,
    Decoding
}
