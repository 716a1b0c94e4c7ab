/*
 * Wraps an external OES GL texture together with a SurfaceTexture and a Surface that a producer
 * can render frames into. These objects are created lazily by valid() the first time any getter
 * needs them, so the first access has to happen on a thread with a current GL context. Producers
 * call updateTexture to queue a direction. The GL thread's update() then applies that direction
 * and latches the newest frame. getTexCoordinates picks a fixed four-corner coordinate buffer from
 * the direction, the screen orientation and the mirror setting, and release() tears everything
 * down so that valid() can rebuild it.
 */
package com.BriteTor.Ta.UiComponents.Opengl

import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Size
import android.view.Surface
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.toFloatBuffer
import com.BriteTor.Ta.Utils.LogUtil
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class Texture(private val key: Int) : ITexture {
    private var glTextureHolder: Int = GLES20.GL_NONE
    private var surfaceHolder: Surface? = null
    private var surfaceTextureHolder: SurfaceTexture? = null
    /**
     * Ensures creation in valid() runs once until release() clears it; compareAndSet lets only one
     * caller win.
     */
    private val textureInitialized = AtomicBoolean(false)
    /**
     * Holds the most recent direction from updateTexture until update() consumes it; a later
     * request overwrites an earlier one that has not been applied yet.
     */
    private val updateInfo = AtomicReference<TextureDirection?>(null)

    /**
     * Generates one texture name, sets nearest filtering and edge clamping, then builds a
     * SurfaceTexture on that name and a Surface over it; returns this so getters can chain, and
     * resets the flag when generation yields GL_NONE so the next call retries.
     */
    internal fun valid(): Texture {
        if (textureInitialized.compareAndSet(false, true)) {
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            val textureId = textures[0]
            if (textureId != GLES20.GL_NONE) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
                LogUtil.checkGLError("GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, $textureId)")
                GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
                GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST.toFloat())
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                LogUtil.checkGLError("GLES20.glTexParameter()")
                this.glTextureHolder = textureId
                // Releases any surfaces still held before replacing them, so rebuilding does not
                // leave old ones open.
                with(surfaceTextureHolder) {
                    this?.release()
                }
                with(surfaceHolder) {
                    this?.release()
                }

                with(SurfaceTexture(glTextureHolder)) {
                    surfaceTextureHolder = this
                    surfaceHolder = Surface(this)
                }
            } else {
                if (textureId != GLES20.GL_NONE) {
                    GLES20.glDeleteTextures(1, textures, 0)
                }
                textureInitialized.set(false)
            }
        }
        return this
    }

    private var glTextureUpdated = GLES20.GL_NONE - 1
    /**
     * Reading this creates the texture on demand; the target is always GL_TEXTURE_EXTERNAL_OES.
     */
    val glTextureBinding: TextureBinding
        get() {
            return valid().let {
                TextureBinding(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, glTextureHolder)
            }
        }

    /**
     * Stays BackFacingCamera until update() applies a queued direction.
     */
    private var direction = TextureDirection.BackFacingCamera

    /**
     * Example: front camera, portrait, mirror on returns se, ne, nw, sw; in both camera branches
     * an orientation not listed returns frontFacingTexCoordinatesBuffer.
     */
    fun getTexCoordinates(@Orientation orientation: Int): FloatBuffer = when (direction) {
        TextureDirection.FrontFacingCamera -> when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> when (config.isMirrorMode) {
                true -> frontFacingMirrorTexCoordinatesBuffer
                else -> frontFacingTexCoordinatesBuffer
            }
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> frontFacingLandTexCoordinatesBuffer
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> frontFacingReverseLandTexCoordinatesBuffer
            else -> frontFacingTexCoordinatesBuffer
        }
        TextureDirection.BackFacingCamera -> when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> backFacingTexCoordinatesBuffer
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> backFacingLandTexCoordinatesBuffer
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> backFacingReverseLandTexCoordinatesBuffer
            else -> frontFacingTexCoordinatesBuffer
        }
        // Both ignore orientation and use the order nw, ne, se, sw.
        TextureDirection.TomskCamera, TextureDirection.Decoding -> backFacingLandTexCoordinatesBuffer
    }

    data class TextureBinding(val glTexType: Int, val glTexName: Int)

    /**
     * Throws when valid() could not build the SurfaceTexture, such as after texture generation
     * failed.
     */
    private val surfaceTexture get() = valid().surfaceTextureHolder ?: throw RuntimeException("cannot create surfaceTexture")

    override val surface get() = valid().surfaceHolder ?: throw RuntimeException("cannot create surface")

    /**
     * The setter goes through surfaceTexture, which may create the texture first, and stores the
     * size only after that call returns.
     */
    override var defaultBufferSize: Size = Size(0, 0)
        set(size) {
            surfaceTexture.setDefaultBufferSize(size.width, size.height)
            field = size
        }

    /**
     * Touches only the atomic, so it needs no GL context; the new direction takes effect at the
     * next update().
     */
    override fun updateTexture(direction: TextureDirection) {
        updateInfo.set(direction)
    }

    /**
     * getAndSet(null) consumes a pending direction once, and updateTexImage latches the newest
     * producer frame into the texture, which needs the GL context current.
     */
    fun update() {
        valid().let {
            it.updateInfo.getAndSet(null)?.let { direction ->
                it.direction = direction
            }
            LogUtil.glD("[Texture] UPDATE TEXTURE_EXTERNAL_OES#${it.key}, glTexture=${it.glTextureHolder}")
            it.surfaceTexture.updateTexImage()
            it.glTextureUpdated = GLES20.GL_NONE
        }
    }

    fun release() {
        // Deletes the texture name at most once across repeated calls, while the surfaces are
        // released and nulled every time.
        if (textureInitialized.compareAndSet(true, false)) {
            GLES20.glDeleteTextures(1, intArrayOf(glTextureHolder), 0)
            glTextureHolder = GLES20.GL_NONE
        }
        surfaceHolder?.release()
        surfaceHolder = null
        surfaceTextureHolder?.release()
        surfaceTextureHolder = null
    }

    companion object {
        /**
         * Corners of texture space, with nw at (0,0) and se at (1,1).
         */
        internal val nw = PointF(0.0f, 0.0f)
        internal val ne = PointF(1.0f, 0.0f)
        internal val sw = PointF(0.0f, 1.0f)
        internal val se = PointF(1.0f, 1.0f)
        /**
         * Packs the four corners into eight floats in argument order, so (nw, ne, se, sw) gives
         * 0,0, 1,0, 1,1, 0,1.
         */
        internal fun generateTexCoordinates(first: PointF, second: PointF, third: PointF, forth: PointF): FloatBuffer {
            return floatArrayOf(
                first.x, first.y,
                second.x, second.y,
                third.x, third.y,
                forth.x, forth.y
            ).toFloatBuffer()
        }

        /**
         * Each lazy buffer is built on first access and then shared by every Texture instance.
         */
        private val frontFacingReverseLandTexCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(sw, se, ne, nw)
        }

        private val backFacingReverseLandTexCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(se, sw, nw, ne)
        }

        private val frontFacingLandTexCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(ne, nw, sw, se)
        }

        private val backFacingLandTexCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(nw, ne, se, sw)
        }

        private val frontFacingTexCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(ne, se, sw, nw)
        }

        private val frontFacingMirrorTexCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(se, ne, nw, sw)
        }

        private val backFacingTexCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(sw, nw, ne, se)
        }

        private val tomskTexReverseLandscapeCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(sw, nw, ne, se)
        }

        private val tomskTexLandscapeCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(ne, se, sw, nw)
        }

        private val tomskTexPortraitCoordinatesBuffer: FloatBuffer by lazy {
            generateTexCoordinates(nw, ne, se, sw)
        }
    }
}
