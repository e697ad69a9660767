/*
 * Reads a Matrix's private values array through reflection; the returned array is the field's own
 * object, not a copy, so writing into it changes the matrix.
 */
package com.github.lanvario.job.viro;

import com.viro.core.Matrix;

import java.lang.reflect.Field;

public class ViroUtils {
    public static float[] toFloatArray(Matrix mat) {
        Class<?> clazz = Matrix.class;
        try {
            Field f = clazz.getDeclaredField("values");
            f.setAccessible(true);
            return (float[]) f.get(mat);
        } catch (Exception e) {
            // Any reflection failure, such as a missing field or denied access, is rethrown
            // unchecked with the cause attached.
            throw new RuntimeException("Unable to extract float arrow from matrix", e);
        }
    }
}
