/*
 * createProgram and compile turn source strings into a linked program, floatBuffer packs vertex
 * data into direct buffers GL can read, and OesQuad uses both to draw a camera texture over the
 * viewport. An OesQuad builds its program and looks up its attributes while it is constructed, so
 * a GL context must be current then. Its release deletes only the program.
 */
package com.github.lanvario.job.ar;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL program and buffer helpers shared by the AR renderers. Must run on the GL thread.
 */
class ShaderUtil {
    private static final String TAG = ShaderUtil.class.getSimpleName();

    /** Compiles and links the two shaders. Failures are logged, and the program then draws nothing. */
    static int createProgram(String vertexSource, String fragmentSource) {
        // The vertex shader is compiled before the fragment shader; the shader ids are attached
        // even if their compile failed.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A status of 0 means the link failed. The id is still returned, so callers cannot tell
        // from the return value.
        if (linked[0] == 0) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float: eight floats take 32 bytes. Native order is used because GL reads
        // the memory as it is.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end; resetting it to 0 makes GL read from the first
        // float.
        buffer.put(values).position(0);
        return buffer;
    }

    /** Draws an OES (camera) texture over the whole viewport. */
    static class OesQuad {
        private static final String VERTEX_SHADER =
                "attribute vec4 a_Position;\n"
                        + "attribute vec2 a_TexCoord;\n"
                        + "varying vec2 v_TexCoord;\n"
                        + "void main() {\n"
                        + "  gl_Position = a_Position;\n"
                        + "  v_TexCoord = a_TexCoord;\n"
                        + "}\n";

        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 v_TexCoord;\n"
                        + "uniform samplerExternalOES u_Texture;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = texture2D(u_Texture, v_TexCoord);\n"
                        + "}\n";

        private final int program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        private final int positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        private final int texCoordAttribute = GLES20.glGetAttribLocation(program, "a_TexCoord");
        /**
         * Bottom-left, bottom-right, top-left, top-right in clip space; as a strip these four
         * corners form two triangles covering the viewport.
         */
        private final FloatBuffer positions = floatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        private final FloatBuffer texCoords;

        /** flipped: the image's top row lands at the bottom, as glReadPixels wants it. */
        OesQuad(boolean flipped) {
            // Unflipped, the bottom-left corner samples (0, 0); flipped, it samples (0, 1), which
            // swaps top and bottom.
            texCoords = floatBuffer(flipped ? new float[]{0, 1, 1, 1, 0, 0, 1, 0} : new float[]{0, 0, 1, 0, 0, 1, 1, 1});
        }

        void draw(int textureId) {
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, positions);
            GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glEnableVertexAttribArray(positionAttribute);
            GLES20.glEnableVertexAttribArray(texCoordAttribute);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionAttribute);
            GLES20.glDisableVertexAttribArray(texCoordAttribute);
        }

        void release() {
            GLES20.glDeleteProgram(program);
        }
    }
}
