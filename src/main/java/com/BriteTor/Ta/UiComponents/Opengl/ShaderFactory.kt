/*
 * Builds and drives the OpenGL ES 2.0 programs that draw textured or flat-colored geometry, with
 * an optional soft rounded edge mask and an optional color-key mask. The GLSL sources and helper
 * types live in the companion object. Each ShaderFactory instance holds one shared vertex shader,
 * five fragment shaders and five programs, whose GL handles are made in onContextCreated and
 * deleted in onContextDestroyed; both must run with the GL context current. A draw starts with
 * useProgram, which returns a fresh builder. Its use* calls only store values, and drawElements
 * then picks a program, uploads uniforms and attribute pointers, issues glDrawElements and undoes
 * the bindings it made.
 */
package com.BriteTor.Ta.UiComponents.Opengl

import android.graphics.Color
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log
import com.BriteTor.Ta.Utils.LogUtil
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * GL handles are per instance and only mean something inside the context that made them. After a
 * context loss, onContextDestroyed zeroes them and a later onContextCreated compiles and links
 * everything again.
 */
class ShaderFactory {
    /**
     * Holds what every instance shares: shader sources, GLSL names, program selectors and helper
     * types. The GL handles live in the instance properties further down, not here.
     */
    companion object {
        /**
         * Pairs GLSL source with a name that appears only in the compile log line of
         * Shader.create.
         */
        private interface Code {
            val name: String
            val source: String
        }

        /**
         * Wraps one shader object of the given GL type. A handle of 0 means not compiled, so
         * create and release can both be called repeatedly.
         */
        private class Shader(val glType: Int, val shaderCode: Code) {
            /**
             * Only create sets this to a nonzero value, and only release puts it back to 0.
             */
            var glShader = 0
                private set
            val name: String
                get() = shaderCode.name
            /**
             * Compiles lazily and caches the result. The first call creates, sources and compiles
             * the shader; later calls return the stored handle without touching GL. If a
             * RuntimeException is thrown on the way, the handle stays 0, and Program.create turns
             * that into its own exception. Compile status is not queried here, so a shader whose
             * source fails to compile still gets a nonzero handle, and the error only shows up as
             * a link failure.
             */
            fun create(): Int {
                if (glShader == 0) {
                    Log.i("[SHADER-FACTORY]", "compiling shader(${glType}) code#${name}")
                    try {
                        val sh = GLES20.glCreateShader(glType)
                        LogUtil.checkGLError("GLES20.glCreateShader($glType)")
                        GLES20.glShaderSource(sh, shaderCode.source)
                        LogUtil.checkGLError("GLES20.glShaderSource")
                        GLES20.glCompileShader(sh)
                        LogUtil.checkGLError("GLES20.glCompileShader")
                        glShader = sh
                    } catch (e: RuntimeException) {
                        // glShader stays 0 on failure
                    }
                }
                return glShader
            }
            /**
             * Deletes only a handle that create made, then resets it to 0. Calling it twice, or
             * before create, does nothing, and the next create compiles afresh.
             */
            fun release() {
                if (glShader > 0) {
                    GLES20.glDeleteShader(glShader)
                    glShader = 0
                }
            }
        }

        /**
         * Links one vertex Shader and one fragment Shader into a program object. tag is used only
         * in log and error text.
         */
        private class Program(val tag: String) {
            /**
             * Stays 0 until a link succeeds. drawElements passes this value straight to
             * glUseProgram.
             */
            var glProgram = 0
                private set
            /**
             * Both shaders are compiled on demand here. If either handle is 0, this throws before
             * any program object is made. On a failed link the program object is deleted,
             * glProgram stays 0 and the failure is logged.
             */
            fun create(vertexShader: Shader, fragmentShader: Shader) {
                // After the first program, the shared vertex shader returns its cached handle
                // here, so only the fragment shader gets compiled by later calls.
                if (vertexShader.create() == 0) {
                    throw RuntimeException("must set vertexShader first")
                }
                if (fragmentShader.create() == 0) {
                    throw RuntimeException("must set vertexShader first")
                }
                val p = GLES20.glCreateProgram()
                // glGetProgramiv writes its result into an IntArray at a given offset, so the link
                // status needs a one-element out-array.
                val mvLinked = intArrayOf(0)
                LogUtil.checkGLError("glCreateProgram")
                GLES20.glAttachShader(p, vertexShader.glShader)
                LogUtil.checkGLError("glAttachShader(vertexShader)")
                GLES20.glAttachShader(p, fragmentShader.glShader)
                LogUtil.checkGLError("glAttachShader(fragmentShader)")
                GLES20.glLinkProgram(p)
                LogUtil.checkGLError("glLinkProgram")
                GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, mvLinked, 0)
                // GL_LINK_STATUS reads GL_TRUE on success and GL_FALSE (0) otherwise, so any value
                // of 0 or below counts as a failure.
                if (mvLinked[0] <= 0) {
                    LogUtil.e("ShaderFactory.$tag($p) linking failed ${mvLinked[0]}")
                    GLES20.glDeleteProgram(p)
                } else {
                    glProgram = p
                }
            }
            /**
             * Uses the same 0 guard as Shader.release. Deleting a program in GL also detaches its
             * shaders, so no explicit detach is done.
             */
            fun release() {
                if (glProgram > 0) {
                    GLES20.glDeleteProgram(glProgram)
                    glProgram = 0
                }
            }
        }

        private val newLine = "\n"

        /**
         * These names are spliced into the vertex shader source below and are also passed to
         * glGetUniformLocation and glGetAttribLocation in drawElements. Changing one constant
         * therefore updates both sides together.
         */
        const val vertex_attributePosition = "a_position"
        const val vertex_attributeTexCoordinate = "a_texCoordinate"
        const val vertex_uniformColor = "a_color"
        const val vertex_uniformRoundedRatio = "u_roundedRatio"
        const val vertex_uniformViewProjectionMatrix = "u_viewProjectionMatrix"

        /**
         * Every program uses this vertex stage. It transforms each position by the view-projection
         * matrix and forwards the texture coordinate, color and rounding ratio to the fragment
         * stage. Color and ratio come from uniforms, so they are the same at every fragment.
         */
        private val regularVertexShaderCode: Code = object: Code{
            override val name: String = "regularVertexShaderCode"
            // trimMargin strips each line's leading whitespace up to and including the '|', so the
            // GLSL text starts at column 0 after interpolation.
            override val source: String = """uniform mat4 $vertex_uniformViewProjectionMatrix;
                |uniform vec4 $vertex_uniformColor;
                |uniform float $vertex_uniformRoundedRatio;
                |
                |attribute vec4 $vertex_attributePosition;
                |attribute vec2 $vertex_attributeTexCoordinate;
                |
                |varying vec4 v_color;
                |varying vec2 v_texCoordinate;
                |varying float v_roundedRatio;
                |
                |void main() {
                |  gl_Position = $vertex_uniformViewProjectionMatrix * $vertex_attributePosition;
                |  v_texCoordinate = $vertex_attributeTexCoordinate;
                |  v_color = $vertex_uniformColor;
                |  v_roundedRatio = $vertex_uniformRoundedRatio;
                |}""".trimMargin()
        }

        /**
         * Draws a flat color with no texture. The fragment color is the ambient color uniform, and
         * its alpha can be cut by the rounded edge mask that all five fragment shaders share.
         */
        private val solidColorFragmentShaderCode: Code = object: Code {
            override val name: String = "solidColorFragmentShaderCode"
            // The rounded mask works the same way in every fragment shader. x is the texture x
            // scaled by 9/16 and shifted so that x = 0.5 maps to 0, y is texture y minus 0.5, and
            // result is the squared distance from that center. Inside radius r, edgeMask is 1;
            // beyond it, edgeMask = 1 - 50 * excess, which fades to 0 over an excess of 0.02 and
            // goes negative after that. Example with ratio 0.5: r = 0.38125, r² ≈ 0.1454. At the
            // corner (1,1), x = 0.28125 and result ≈ 0.3291, so edgeMask ≈ -8.19 and the corner is
            // cut away.
            override val source: String = """precision mediump float;
                |
                |varying vec4 v_color;
                |varying vec2 v_texCoordinate;
                |varying float v_roundedRatio;
                |
                |void main() {
                |  vec4 texColor = v_color;
                |  float texAlphaMask = texColor.a;
                |  if (v_roundedRatio > 0.0) {
                |    float x = ((v_texCoordinate.x * 9.0) / 16.0) - 0.28125;
                |    float y = v_texCoordinate.y - 0.5;
                |    float xsq2 = x * x;
                |    float ysq2 = y * y;
                |    float result = xsq2 + ysq2;
                |    float r = 0.58125 - (0.4 * v_roundedRatio);
                |    float rsq2 = r * r;
                |    float edgeMask = 1.0;
                |    if (result > rsq2) edgeMask = (0.02 - (result - rsq2)) * 50.0;
                |    float alpha = min(edgeMask, texAlphaMask);
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  } else {
                |    float alpha = texAlphaMask;
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  }
                |}""".trimMargin()
        }

        /**
         * Samples an external OES texture, multiplies it by the ambient color, then applies the
         * shared rounded mask. The #extension line is required before samplerExternalOES can be
         * declared.
         */
        private val normalCameraFragmentShaderCode: Code = object: Code {
            override val name: String = "normalCameraFragmentShaderCode"
            override val source: String = """#extension GL_OES_EGL_image_external : require
                |precision mediump float;
                |
                |uniform samplerExternalOES u_texture;
                |
                |varying vec4 v_color;
                |varying vec2 v_texCoordinate;
                |varying float v_roundedRatio;
                |
                |void main() {
                |  vec4 texColor = texture2D(u_texture, v_texCoordinate) * v_color;
                |  float texAlphaMask = texColor.a;
                |  if (v_roundedRatio > 0.0) {
                |    float x = ((v_texCoordinate.x * 9.0) / 16.0) - 0.28125;
                |    float y = v_texCoordinate.y - 0.5;
                |    float xsq2 = x * x;
                |    float ysq2 = y * y;
                |    float result = xsq2 + ysq2;
                |    float r = 0.58125 - (0.4 * v_roundedRatio);
                |    float rsq2 = r * r;
                |    float edgeMask = 1.0;
                |    if (result > rsq2) edgeMask = (0.02 - (result - rsq2)) * 50.0;
                |    float alpha = min(edgeMask, texAlphaMask);
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  } else {
                |    float alpha = texAlphaMask;
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  }
                |}""".trimMargin()
        }

        /**
         * Color-key variant for external textures. colorMask is the distance of the tinted color
         * from (0,1,1), so pixels near that color become transparent, and any resulting alpha
         * above 0.7 snaps to 1.0. Examples with texel alpha 1: rgb (0,1,1) gives 0 and is hidden.
         * rgb (0,0.5,0.5) gives about 0.707, which snaps to 1.0. rgb (1,0,0) gives about 1.732, so
         * the texel alpha decides.
         */
        private val colorMaskCameraFragmentShaderCode: Code = object: Code {
            override val name: String = "colorMaskCameraFragmentShaderCode"
            override val source: String = """#extension GL_OES_EGL_image_external : require
                |precision mediump float;
                |
                |uniform samplerExternalOES u_texture;
                |
                |varying vec4 v_color;
                |varying vec2 v_texCoordinate;
                |varying float v_roundedRatio;
                |
                |void main() {
                |  vec4 texColor = texture2D(u_texture, v_texCoordinate) * v_color;
                |  float colorMask = length(abs(vec3(0.0,1.0,1.0) - texColor.rgb));
                |  float texAlphaMask = texColor.a;
                |  if (v_roundedRatio > 0.0) {
                |    float x = ((v_texCoordinate.x * 9.0) / 16.0) - 0.28125;
                |    float y = v_texCoordinate.y - 0.5;
                |    float xsq2 = x * x;
                |    float ysq2 = y * y;
                |    float result = xsq2 + ysq2;
                |    float r = 0.58125 - (0.4 * v_roundedRatio);
                |    float rsq2 = r * r;
                |    float edgeMask = 1.0;
                |    if (result > rsq2) edgeMask = (0.02 - (result - rsq2)) * 50.0;
                |    float alpha = min(edgeMask, min(colorMask, texAlphaMask));
                |    if (alpha > 0.7) alpha = 1.0;
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  } else {
                |    float alpha = min(colorMask, texAlphaMask);
                |    if (alpha > 0.7) alpha = 1.0;
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  }
                |}""".trimMargin()
        }

        /**
         * Same as the external-texture shader, but it samples an ordinary sampler2D, so it pairs
         * with GL_TEXTURE_2D textures.
         */
        private val normalBitmapFragmentShaderCode: Code = object: Code {
            override val name: String = "normalBitmapFragmentShaderCode"
            override val source: String = """precision mediump float;
                |
                |uniform sampler2D u_texture;
                |
                |varying vec4 v_color;
                |varying vec2 v_texCoordinate;
                |varying float v_roundedRatio;
                |
                |void main() {
                |  vec4 texColor = texture2D(u_texture, v_texCoordinate) * v_color;
                |  float texAlphaMask = texColor.a;
                |  if (v_roundedRatio > 0.0) {
                |    float x = ((v_texCoordinate.x * 9.0) / 16.0) - 0.28125;
                |    float y = v_texCoordinate.y - 0.5;
                |    float xsq2 = x * x;
                |    float ysq2 = y * y;
                |    float result = xsq2 + ysq2;
                |    float r = 0.58125 - (0.4 * v_roundedRatio);
                |    float rsq2 = r * r;
                |    float edgeMask = 1.0;
                |    if (result > rsq2) edgeMask = (0.02 - (result - rsq2)) * 50.0;
                |    float alpha = min(edgeMask, texAlphaMask);
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  } else {
                |    float alpha = texAlphaMask;
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  }
                |}""".trimMargin()
        }

        /**
         * Color-key variant for 2D textures. Unlike the external-texture one, it keeps soft alpha
         * values and does not snap those above 0.7, so rgb (0,0.5,0.5) with texel alpha 1 stays at
         * about 0.707.
         */
        private val colorMaskBitmapFragmentShaderCode: Code = object: Code {
            override val name: String = "colorMaskBitmapFragmentShaderCode"
            override val source: String = """precision mediump float;
                |
                |uniform sampler2D u_texture;
                |
                |varying vec4 v_color;
                |varying vec2 v_texCoordinate;
                |varying float v_roundedRatio;
                |
                |void main() {
                |  vec4 texColor = texture2D(u_texture, v_texCoordinate) * v_color;
                |  float colorMask = length(abs(vec3(0.0,1.0,1.0) - texColor.rgb));
                |  float texAlphaMask = texColor.a;
                |  if (v_roundedRatio > 0.0) {
                |    float x = ((v_texCoordinate.x * 9.0) / 16.0) - 0.28125;
                |    float y = v_texCoordinate.y - 0.5;
                |    float xsq2 = x * x;
                |    float ysq2 = y * y;
                |    float result = xsq2 + ysq2;
                |    float r = 0.58125 - (0.4 * v_roundedRatio);
                |    float rsq2 = r * r;
                |    float edgeMask = 1.0;
                |    if (result > rsq2) edgeMask = (0.02 - (result - rsq2)) * 50.0;
                |    float alpha = min(edgeMask, min(colorMask, texAlphaMask));
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  } else {
                |    float alpha = min(colorMask, texAlphaMask);
                |    gl_FragColor = vec4(texColor.rgb, alpha);
                |  }
                |}""".trimMargin()
        }

        /**
         * Program selectors for drawElements. Values 1 to 5 each force one program, 0 lets
         * drawElements choose from the color-mask flag and the texture type, and any other value
         * makes it return without drawing.
         */
        const val SHADER_NOT_SPECIFIC = 0L
        const val SHADER_REGULAR_CAMERA_PROGRAM = 1L
        const val SHADER_REGULAR_COLOR_MASK_CAMERA_PROGRAM = 2L
        const val SHADER_REGULAR_BITMAP_PROGRAM = 3L
        const val SHADER_REGULAR_COLOR_MASK_BITMAP_PROGRAM = 4L
        const val SHADER_REGULAR_NO_TEXTURE_COLOR_PROGRAM = 5L
        /**
         * Equals the highest selector, 5.
         */
        const val SHADER_PROGRAM_MAX = SHADER_REGULAR_NO_TEXTURE_COLOR_PROGRAM

        /**
         * Snapshots of the arguments of the matching use* calls, kept until drawElements reads
         * them.
         */
        private data class ShaderParamsVertexBufferDescription(val coordinatesPerVertex: Int, val vertexStride: Int, val vertexBuffer: FloatBuffer)
        /**
         * count is the number of indices glDrawElements reads, not a byte size.
         */
        private data class ShaderParamsIndexBufferDescription(val glPrimitiveType: Int, val count: Int, val glIndexType: Int // ex. GLES20.GL_UNSIGNED_SHORT
                                                                      , val indexBuffer: ShortBuffer)
        /**
         * glType is both the bind target and the key drawElements uses to choose between the
         * Camera and Bitmap programs. glName is the texture object that gets bound.
         */
        private data class ShaderParamsTextureDescription(val glType: Int, val glName: Int, val texCoordinates: FloatBuffer)
        /**
         * A builder for one draw: each use* call stores a value and returns the same object for
         * chaining, and nothing reaches GL until drawElements.
         */
        interface IShaderProgram {
            fun useColorMask(value: Boolean): IShaderProgram
            fun useAmbientColor(value: Color): IShaderProgram
            fun useViewProjectionMatrix(value: FloatArray): IShaderProgram
            fun useVertexBuffer(coordinatesPerVertex: Int, vertexStride: Int, vertexBuffer: FloatBuffer): IShaderProgram
            fun useIndexBuffer(glPrimitiveType: Int, count: Int, glIndexType: Int, indexBuffer: ShortBuffer): IShaderProgram
            fun useTexture(glType: Int, glName: Int, texCoordinates: FloatBuffer): IShaderProgram
            fun useRoundedRatio(value: Float): IShaderProgram
            /**
             * Without an argument, the program is chosen from the stored color-mask flag and
             * texture type.
             */
            fun drawElements(shader: Long = SHADER_NOT_SPECIFIC)
        }
    }
    /**
     * One vertex shader object is attached to every program. The first Program.create compiles it,
     * and the other programs reuse it.
     */
    private val regularVertexShader = Shader(GLES20.GL_VERTEX_SHADER, regularVertexShaderCode)
    private val cameraFragmentShader = Shader(GLES20.GL_FRAGMENT_SHADER, normalCameraFragmentShaderCode)
    private val colorMaskCameraFragmentShader = Shader(GLES20.GL_FRAGMENT_SHADER, colorMaskCameraFragmentShaderCode)
    private val bitmapFragmentShader = Shader(GLES20.GL_FRAGMENT_SHADER, normalBitmapFragmentShaderCode)
    private val colorMaskBitmapFragmentShader = Shader(GLES20.GL_FRAGMENT_SHADER, colorMaskBitmapFragmentShaderCode)
    private val colorFragmentShader = Shader(GLES20.GL_FRAGMENT_SHADER, solidColorFragmentShaderCode)
    /**
     * Program tags match the property names and show up in log and error lines.
     */
    private val regularCameraProgram = Program("regularCameraProgram")
    private val regularColorMaskCameraProgram = Program("regularColorMaskCameraProgram")
    private val regularBitmapProgram = Program("regularBitmapProgram")
    private val regularColorMaskBitmapProgram = Program("regularColorMaskBitmapProgram")
    private val regularNoTextureColorProgram = Program("regularNoTextureColorProgram")


    /**
     * Compiles and links all five programs; call it with a current GL context, before any
     * drawElements. If a shader ends with handle 0, Program.create throws and the programs after
     * it in this list are not created. A link failure only logs and leaves that program at 0.
     */
    fun onContextCreated() {
        regularCameraProgram.create(regularVertexShader, cameraFragmentShader)
        regularColorMaskCameraProgram.create(regularVertexShader, colorMaskCameraFragmentShader)
        regularBitmapProgram.create(regularVertexShader, bitmapFragmentShader)
        regularColorMaskBitmapProgram.create(regularVertexShader, colorMaskBitmapFragmentShader)
        regularNoTextureColorProgram.create(regularVertexShader, colorFragmentShader)
    }

    /**
     * Deletes the programs first and the shaders after, leaving every handle at 0 so that
     * onContextCreated can run again for a new context. The old context must still be current for
     * these deletes to reach it.
     */
    fun onContextDestroyed() {
        regularCameraProgram.release()
        regularColorMaskCameraProgram.release()
        regularBitmapProgram.release()
        regularColorMaskBitmapProgram.release()
        regularNoTextureColorProgram.release()
        regularVertexShader.release()
        cameraFragmentShader.release()
        colorMaskCameraFragmentShader.release()
        bitmapFragmentShader.release()
        colorMaskBitmapFragmentShader.release()
        colorFragmentShader.release()
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Program
    /////////////////////////////////////////////////////////////////////////////////////

    fun useProgram(): IShaderProgram {
        // Each call returns a new builder with these defaults: no color mask, opaque white ambient
        // color, a column-major identity matrix, rounding off, and no buffers or texture. It reads
        // the factory's programs only inside drawElements.
        return object: IShaderProgram {
            var useColorMask = false
            var ambientColor = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f)
            var matrixValues: FloatArray = floatArrayOf(1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f)
            var vertexBufferDescription: ShaderParamsVertexBufferDescription? = null
            var indexBufferDescription: ShaderParamsIndexBufferDescription? = null
            var texture: ShaderParamsTextureDescription? = null
            var roundedRatio: Float = 0.0f
            override fun useColorMask(value: Boolean): IShaderProgram {
                useColorMask = value
                return this
            }
            override fun useAmbientColor(value: Color) : IShaderProgram {
                // The instance methods red, green, blue and alpha of android.graphics.Color return
                // float components in 0..1, which is what the vec4 color uniform takes. Opaque
                // white gives [1, 1, 1, 1].
                ambientColor = floatArrayOf(value.red(), value.green(), value.blue(), value.alpha())
                return this
            }
            override fun useViewProjectionMatrix(value: FloatArray): IShaderProgram {
                // The array is stored by reference, so changes made to it before drawElements
                // change what gets uploaded. glUniformMatrix4fv reads 16 floats from offset 0 with
                // transpose false, so the array needs at least 16 values in column-major order.
                matrixValues = value
                return this
            }
            override fun useVertexBuffer(coordinatesPerVertex: Int, vertexStride: Int, vertexBuffer: FloatBuffer) : IShaderProgram {
                // vertexStride is in bytes, with 0 meaning tightly packed. coordinatesPerVertex is
                // the number of components per position, 1 to 4, and the values are read as
                // GL_FLOAT.
                vertexBufferDescription = ShaderParamsVertexBufferDescription(coordinatesPerVertex, vertexStride, vertexBuffer)
                return this
            }
            override fun useIndexBuffer(glPrimitiveType: Int, count: Int, glIndexType: Int, indexBuffer: ShortBuffer) : IShaderProgram {
                indexBufferDescription = ShaderParamsIndexBufferDescription(glPrimitiveType,
                    count, glIndexType, indexBuffer)
                return this
            }
            override fun useTexture(glType: Int, glName: Int, texCoordinates: FloatBuffer) : IShaderProgram {
                // texCoordinates must hold two tightly packed floats per vertex, because
                // drawElements uses size 2 and a stride of 8 bytes.
                texture = ShaderParamsTextureDescription(glType, glName, texCoordinates)
                return this
            }
            override fun useRoundedRatio(value: Float) : IShaderProgram {
                // Values above 0 turn on the rounded mask, and larger values shrink its radius r =
                // 0.58125 - 0.4 * ratio; for example, 0.25 gives 0.48125 and 1.0 gives 0.18125.
                // Zero or a negative value draws with plain alpha.
                roundedRatio = value
                return this
            }

            override fun drawElements(shader: Long) {
                // An explicit selector maps straight to its program, even if no texture was set.
                // Only SHADER_NOT_SPECIFIC falls through to the automatic choice below.
                val program = when(shader) {
                    SHADER_REGULAR_CAMERA_PROGRAM -> regularCameraProgram
                    SHADER_REGULAR_COLOR_MASK_CAMERA_PROGRAM -> regularColorMaskCameraProgram
                    SHADER_REGULAR_BITMAP_PROGRAM -> regularBitmapProgram
                    SHADER_REGULAR_COLOR_MASK_BITMAP_PROGRAM -> regularColorMaskBitmapProgram
                    SHADER_REGULAR_NO_TEXTURE_COLOR_PROGRAM -> regularNoTextureColorProgram
                    else -> {
                        val textureDesc = texture
                        when(shader) {
                            SHADER_NOT_SPECIFIC -> {
                                // The automatic choice needs a texture. With the color mask on, an
                                // external OES texture picks regularColorMaskCameraProgram and
                                // GL_TEXTURE_2D picks regularColorMaskBitmapProgram; with it off,
                                // the plain camera or bitmap program is used. Any other texture
                                // type, or no texture, returns without drawing, so the solid-color
                                // program can only be reached through selector 5.
                                if (useColorMask && textureDesc != null) {
                                    when (textureDesc.glType) {
                                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES -> {
                                            regularColorMaskCameraProgram
                                        }
                                        GLES20.GL_TEXTURE_2D -> {
                                            regularColorMaskBitmapProgram
                                        }
                                        else -> {
                                            return
                                        }
                                    }
                                } else if (!useColorMask && textureDesc != null) {
                                    when (textureDesc.glType) {
                                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES -> {
                                            regularCameraProgram
                                        }
                                        GLES20.GL_TEXTURE_2D -> {
                                            regularBitmapProgram
                                        }
                                        else -> {
                                            return
                                        }
                                    }
                                } else {
                                    return
                                }
                            }
                            else -> {
                                // Unknown selectors, such as 6 or -1, also return without drawing.
                                return
                            }
                        }
                    }
                }
                val matrixValues = matrixValues
                // The mutable properties are copied into locals so the null checks can smart-cast
                // them. A draw with no vertex buffer or no index buffer returns here, before any
                // GL call.
                val vertexBufferDescriptionTmp = vertexBufferDescription
                val vertexBufferDescription = if (vertexBufferDescriptionTmp != null) { vertexBufferDescriptionTmp } else { return }
                val indexBufferDescriptionTmp = indexBufferDescription
                val indexBufferDescription = if (indexBufferDescriptionTmp != null) { indexBufferDescriptionTmp } else { return }

                // This check runs before the draw issues any GL call. Most GL calls below are
                // followed by a check whose label names that call and its arguments.
                LogUtil.checkGLError("[IShaderProgram.drawElements] ROUTINE START with PROGRAM#${program.tag}")

                // Add program to OpenGL environment
                GLES20.glUseProgram(program.glProgram)
                // Locations are looked up by name on every draw rather than cached, so they always
                // belong to the program just picked. Every program shares the vertex shader that
                // declares all the names looked up here.
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glUseProgram(${program.tag}#${program.glProgram})")

                // get handle to shape's transformation matrix
                val matrixHandle = GLES20.glGetUniformLocation(program.glProgram, vertex_uniformViewProjectionMatrix)
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glGetUniformLocation(vertex_uniformViewProjectionMatrix) = $matrixHandle")

                // get handle to shape's color
                val ambientColorHandle = GLES20.glGetUniformLocation(program.glProgram, vertex_uniformColor)
                // In the textured shaders this color multiplies each texel, so the default white
                // leaves the texture unchanged; in the solid-color shader it is the output color
                // itself.
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glGetUniformLocation(vertex_attributeColor) = $ambientColorHandle")

                val roundedRatioHandle = GLES20.glGetUniformLocation(program.glProgram, vertex_uniformRoundedRatio)
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glGetUniformLocation(vertex_uniformRoundedRatio) = $roundedRatioHandle")

                // get handle to vertex shader's a_position member
                val positionHandle = GLES20.glGetAttribLocation(program.glProgram, vertex_attributePosition)
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glGetAttribLocation(vertex_attributePosition) = $positionHandle")

                val texCoordinateHandle = GLES20.glGetAttribLocation(program.glProgram, vertex_attributeTexCoordinate)
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glGetAttribLocation(vertex_attributeTexCoordinate) = $texCoordinateHandle")

                // Pass the projection and view transformation to the shader
                GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrixValues, 0)
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glUniformMatrix4fv(vertex_uniformViewProjectionMatrix)")

                // Set color for drawing
                GLES20.glUniform4fv(ambientColorHandle, 1, ambientColor, 0)
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glUniform4fv(ambientColorHandle=$ambientColorHandle, color=[${ambientColor[0]}, ${ambientColor[1]}, ${ambientColor[2]}, ${ambientColor[3]}])")

                GLES20.glUniform1f(roundedRatioHandle, roundedRatio)
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glUniform1f(roundedRatioHandle=$roundedRatioHandle, roundedRatio=$roundedRatio)")

                // Prepare the vertex coordinate data
                GLES20.glVertexAttribPointer(positionHandle, vertexBufferDescription.coordinatesPerVertex,
                    GLES20.GL_FLOAT, false,
                    vertexBufferDescription.vertexStride, vertexBufferDescription.vertexBuffer)
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glVertexAttribPointer(vertexBuffer)")

                val textureDescriptionTmp = texture
                // Texture unit 0 is used because u_texture is never set here, and a sampler
                // uniform defaults to 0 after linking. The texture coordinate pointer is set only
                // when a texture exists, so a flat-color draw needs none.
                if (textureDescriptionTmp != null) {
                    // Set the active texture unit to texture unit 0.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                    LogUtil.checkGLError("[IShaderProgram.drawElements] REGULAR - GLES20.glActiveTexture(GLES20.GL_TEXTURE0)")

                    // Bind the texture to this unit.
                    GLES20.glBindTexture(textureDescriptionTmp.glType, textureDescriptionTmp.glName)
                    LogUtil.checkGLError("[IShaderProgram.drawElements] REGULAR - GLES20.glBindTexture(${textureDescriptionTmp.glType}, ${textureDescriptionTmp.glName})")

                    // Assign texture coordinates to shader
                    GLES20.glVertexAttribPointer(texCoordinateHandle, 2, GLES20.GL_FLOAT, false, 4 * 2, textureDescriptionTmp.texCoordinates)
                    LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glVertexAttribPointer(texCoordinates)")
                }

                // Enable a handle to the vertices
                GLES20.glEnableVertexAttribArray(positionHandle)

                // Attribute arrays are enabled only after their pointers are set, and the texture
                // coordinate array only when a texture was given. Without it, a_texCoordinate
                // reads its constant generic attribute value at every vertex.
                if (textureDescriptionTmp != null) {
                    // Enable a handle to the texture coordinates
                    GLES20.glEnableVertexAttribArray(texCoordinateHandle)
                }

                // Draw the elements
                GLES20.glDrawElements(indexBufferDescription.glPrimitiveType, indexBufferDescription.count, indexBufferDescription.glIndexType, indexBufferDescription.indexBuffer)
                LogUtil.checkGLError("[IShaderProgram.drawElements] GLES20.glDrawElements()")

                // Undoes the enables and bindings of this draw, so later GL code does not inherit
                // an enabled array that points at this draw's client buffers, or a bound texture.
                if (textureDescriptionTmp != null) {
                    // Disable vertex array
                    GLES20.glDisableVertexAttribArray(texCoordinateHandle);
                    GLES20.glBindTexture(textureDescriptionTmp.glType, 0);
                }

                // Disable vertex array
                GLES20.glDisableVertexAttribArray(positionHandle)

                // Set the drawing of Program to none
                GLES20.glUseProgram(0)

                // After glUseProgram(0) no program is current, so each drawElements call has to
                // select its own.
                LogUtil.checkGLError("[IShaderProgram.drawElements] END OF ROUTINE")
            }
        }
    }
}
