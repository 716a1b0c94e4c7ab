package com.BriteTor.Ta.UiComponents.Opengl

/**
 * These values become the z coordinate of billboard vertices: watermark 9, popup 5, full board 1.
 */
object Elevation {
    /**
     * 全板 Elevation
     * */
    const val FULL_BOARD_ELEVATION = 1.0f

    /**
     * popup全板 Elevation
     * */
    const val POPUP_BOARD_ELEVATION = 5.0f

    /**
     * 浮水印底板 Elevation
     * */
    const val WATERMARK_BOARD_ELEVATION = 9.0f
}
