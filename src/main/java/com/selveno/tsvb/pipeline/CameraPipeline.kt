/*
 * Adds camera-specific control: starting frame processing and choosing the capture resolution.
 */
package com.selveno.tsvb.pipeline

import android.util.Size

interface CameraPipeline : BasePipeline {
    /**
     * Starts processing camera frames
     */
    fun startPipeline()

    fun setResolution(resolution: Size)

}
