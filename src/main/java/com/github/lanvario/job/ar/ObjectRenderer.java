/*
 * Loading and drawing are split. createOnGlThread must run first: it uploads the texture, reads
 * the model into three parallel vertex buffers and builds the program. Each frame,
 * updateModelMatrix sets the shared modelMatrix from an anchor, and draw combines it with the
 * camera matrices and issues one triangle draw over every vertex. Until updateModelMatrix is first
 * called the model matrix is the identity, so the model then sits at the world origin.
 */
package com.github.lanvario.job.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a textured OBJ model from the app's assets, lit by the light estimate, at a model matrix.
 * Faces may be triangles or polygons, with or without texture coordinates and normals. Must run on
 * the GL thread.
 */
public class ObjectRenderer {
    /**
     * Normals are moved into view space with w = 0, so the model view's translation drops out;
     * normalize undoes the uniform scale set by updateModelMatrix.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_ModelView;\n"
                    + "uniform mat4 u_ModelViewProjection;\n"
                    + "attribute vec4 a_Position;\n"
                    + "attribute vec3 a_Normal;\n"
                    + "attribute vec2 a_TexCoord;\n"
                    + "varying vec3 v_ViewNormal;\n"
                    + "varying vec2 v_TexCoord;\n"
                    + "void main() {\n"
                    + "  v_ViewNormal = normalize((u_ModelView * vec4(a_Normal, 0.0)).xyz);\n"
                    + "  v_TexCoord = a_TexCoord;\n"
                    + "  gl_Position = u_ModelViewProjection * a_Position;\n"
                    + "}\n";

    /**
     * Light comes from the view direction (0, 0, 1). A face turned straight to the camera gets the
     * full intensity, one at 60 degrees gets 0.3 + 0.7 × 0.5 = 0.65 of it, and one turned away
     * keeps the 0.3 floor. The v coordinate is flipped, so an OBJ v of 0 reads the bitmap's bottom
     * row.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D u_Texture;\n"
                    + "uniform float u_LightIntensity;\n"
                    + "varying vec3 v_ViewNormal;\n"
                    + "varying vec2 v_TexCoord;\n"
                    + "void main() {\n"
                    + "  float diffuse = max(dot(v_ViewNormal, vec3(0.0, 0.0, 1.0)), 0.0);\n"
                    + "  vec4 color = texture2D(u_Texture, vec2(v_TexCoord.x, 1.0 - v_TexCoord.y));\n"
                    + "  gl_FragColor = vec4(color.rgb * u_LightIntensity * (0.3 + 0.7 * diffuse), color.a);\n"
                    + "}\n";

    /**
     * modelMatrix is written by updateModelMatrix and read by draw; the other two are recomputed
     * in place on every draw, so drawing allocates nothing.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] modelViewProjectionMatrix = new float[16];

    private int program;
    private int textureId;
    /**
     * A count of vertices, not triangles: three per triangle, set by readObj.
     */
    private int vertexCount;
    private FloatBuffer positions;
    private FloatBuffer normals;
    private FloatBuffer texCoords;

    public ObjectRenderer() {
        Matrix.setIdentityM(modelMatrix, 0);
    }

    public void createOnGlThread(Context context, String objAssetName, String diffuseTextureAssetName)
            throws IOException {
        Bitmap texture;
        // The stream is closed even when decoding throws.
        try (InputStream in = context.getAssets().open(diffuseTextureAssetName)) {
            texture = BitmapFactory.decodeStream(in);
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);
        // The bitmap can be freed here because texImage2D has already copied its pixels into the
        // GL texture.
        texture.recycle();

        try (InputStream in = context.getAssets().open(objAssetName)) {
            readObj(in);
        }
        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /** The model sits at the anchor, turned by rotation radians about its z axis, and scaled. */
    public void updateModelMatrix(float[] anchorMatrix, float scaleFactor, float rotation) {
        // Starts from a copy of the anchor, so earlier calls leave nothing behind.
        System.arraycopy(anchorMatrix, 0, modelMatrix, 0, 16);
        // rotateM takes degrees, so radians are converted: π/2 becomes 90. rotateM and scaleM
        // post-multiply, giving anchor × R × S: vertices are scaled first, then turned, then
        // placed at the anchor.
        Matrix.rotateM(modelMatrix, 0, (float) Math.toDegrees(rotation), 0, 0, 1);
        Matrix.scaleM(modelMatrix, 0, scaleFactor, scaleFactor, scaleFactor);
    }

    public void draw(float[] cameraView, float[] cameraPerspective, float lightIntensity) {
        // View times model, then projection times that result; with column vectors the model
        // transform is applied to a vertex first.
        Matrix.multiplyMM(modelViewMatrix, 0, cameraView, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Unit 0 matches the texture bound to GL_TEXTURE0 just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_LightIntensity"), lightIntensity);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_ModelView"), 1, false, modelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_ModelViewProjection"), 1, false,
                modelViewProjectionMatrix, 0);

        int position = GLES20.glGetAttribLocation(program, "a_Position");
        int normal = GLES20.glGetAttribLocation(program, "a_Normal");
        int texCoord = GLES20.glGetAttribLocation(program, "a_TexCoord");
        // Stride 0 means tightly packed; the three buffers are parallel, so vertex n takes entry n
        // of each.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 0, normals);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(normal);
        GLES20.glEnableVertexAttribArray(texCoord);
        // No index buffer is needed, because readObj has already unrolled every face into separate
        // triangle corners.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        // Disabling the arrays leaves none enabled for the next program that draws.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(normal);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /** Unrolls the faces into one vertex list of triangles; polygons are split into fans. */
    private void readObj(InputStream in) throws IOException {
        // Raw OBJ tables, looked up by the 1-based numbers that faces use.
        List<float[]> vertices = new ArrayList<>();
        List<float[]> uvs = new ArrayList<>();
        List<float[]> vertexNormals = new ArrayList<>();
        // Output lists with one entry per triangle corner.
        List<Float> outPositions = new ArrayList<>();
        List<Float> outNormals = new ArrayList<>();
        List<Float> outTexCoords = new ArrayList<>();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // A blank line splits into [""]; it falls to default along with comments and every
            // other keyword.
            String[] parts = line.trim().split("\\s+");
            switch (parts[0]) {
                case "v":
                    vertices.add(floats(parts, 3));
                    break;
                case "vt":
                    uvs.add(floats(parts, 2));
                    break;
                case "vn":
                    vertexNormals.add(floats(parts, 3));
                    break;
                case "f":
                    // Fan example: "f 1 2 3 4" has five parts, so i takes 2 and 3 and gives
                    // corners (1,2,3) and (1,3,4), six vertices in all. A face with fewer than
                    // three corners adds nothing.
                    for (int i = 2; i + 1 < parts.length; i++) {
                        for (String corner : new String[]{parts[1], parts[i], parts[i + 1]}) {
                            // The -1 limit keeps trailing empty fields. Together with the isEmpty
                            // checks, "5//2" and "5/3/" each fall back to a default for their
                            // empty field.
                            String[] indices = corner.split("/", -1);
                            // OBJ numbers from 1 and the lists from 0.
                            add(outPositions, vertices.get(Integer.parseInt(indices[0]) - 1));
                            // A missing texture coordinate becomes (0, 0) and a missing normal
                            // becomes (0, 0, 1), so every corner adds exactly 3, 2 and 3 floats.
                            add(outTexCoords, indices.length > 1 && !indices[1].isEmpty()
                                    ? uvs.get(Integer.parseInt(indices[1]) - 1) : new float[2]);
                            add(outNormals, indices.length > 2 && !indices[2].isEmpty()
                                    ? vertexNormals.get(Integer.parseInt(indices[2]) - 1) : new float[]{0, 0, 1});
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Six corners give 18 position floats and a vertexCount of 6.
        vertexCount = outPositions.size() / 3;
        positions = ShaderUtil.floatBuffer(toArray(outPositions));
        normals = ShaderUtil.floatBuffer(toArray(outNormals));
        texCoords = ShaderUtil.floatBuffer(toArray(outTexCoords));
    }

    /**
     * parts[0] is the keyword, so the numbers start at index 1. Extra numbers are ignored, and too
     * few throw ArrayIndexOutOfBoundsException. Both that and a bad number are unchecked, so they
     * pass out of createOnGlThread.
     */
    private static float[] floats(String[] parts, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = Float.parseFloat(parts[i + 1]);
        }
        return values;
    }

    private static void add(List<Float> out, float[] values) {
        for (float value : values) {
            out.add(value);
        }
    }

    /**
     * Unboxes into the plain array that floatBuffer takes.
     */
    private static float[] toArray(List<Float> values) {
        float[] array = new float[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }
}
