/*
 * Compiles a vertex shader and a fragment shader from GLSL source and links them into an OpenGL ES
 * 2.0 program while the object is being constructed. For that reason construction needs a current
 * GL context. If compiling or linking fails, it deletes the GL objects it has made so far and
 * throws RuntimeException with the driver's info log. Afterwards use() binds the program, and the
 * location getters look up attributes and uniforms by name.
 */
package com.BriteTor.Ta.UiComponents.Opengl

import android.opengl.GLES20

class ShaderProgram(
    vertexCode: String,
    fragmentCode: String
) {
    private val programId: Int = run {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexCode)
        // If the fragment shader fails, the vertex shader that already compiled is deleted before
        // the error is rethrown.
        val fragmentShader = try {
            loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode)
        } catch (e: RuntimeException) {
            GLES20.glDeleteShader(vertexShader)
            throw e
        }

        GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, vertexShader)
            GLES20.glAttachShader(it, fragmentShader)
            GLES20.glLinkProgram(it)

            // Check if linking was successful
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(it, GLES20.GL_LINK_STATUS, linkStatus, 0)
            // A status of 0 is GL_FALSE; on failure the program and both shaders are deleted
            // before throwing.
            if (linkStatus[0] == 0) {
                val infoLog = GLES20.glGetProgramInfoLog(it)
                GLES20.glDeleteProgram(it)
                GLES20.glDeleteShader(vertexShader)
                GLES20.glDeleteShader(fragmentShader)
                throw RuntimeException("Error linking program: $infoLog")
            }
        }
    }

    fun use() {
        GLES20.glUseProgram(programId)
    }

    /**
     * GL returns -1 when the name is not an active attribute.
     */
    fun getAttribLocation(name: String): Int = GLES20.glGetAttribLocation(programId, name)

    fun getUniformLocation(name: String): Int = GLES20.glGetUniformLocation(programId, name)

    /**
     * Returns the new shader id via also; on a compile error the shader is deleted and the
     * exception propagates to the constructor.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        return GLES20.glCreateShader(type).also { shader ->
            GLES20.glShaderSource(shader, shaderCode)
            GLES20.glCompileShader(shader)

            // Check if compilation was successful
            val compileStatus = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
            if (compileStatus[0] == 0) {
                val infoLog = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException("Error compiling shader: $infoLog")
            }
        }
    }
}
