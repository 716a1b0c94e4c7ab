/*
 * Recycles VideoFrameData objects; release resets each one before queuing it, so acquire returns a
 * reset or new object.
 */
package com.BriteTor.Ta.Threading

import com.BriteTor.Ta.Models.VideoFrameData

object VideoFrameDataPool {
    private val pool = ArrayDeque<VideoFrameData>()

    var nalBuffer: ByteArray = ByteArray(65_536)

    fun acquire(): VideoFrameData = pool.removeFirstOrNull() ?: VideoFrameData()

    fun release(vfd: VideoFrameData) {
        vfd.reset()
        pool.addLast(vfd)
    }
}
