// Stand-in for ViroCore's Matrix, a 4x4 column-major transform kept in the field values, with real
// matrix math. ViroCore is a renderer and is not served.
package com.viro.core;

public class Matrix {
    private final float[] values;

    public Matrix() {
        values = new float[16];
        values[0] = values[5] = values[10] = values[15] = 1;
    }

    public Matrix(float[] values) {
        this.values = values.clone();
    }

    /** Translation, then rotation, then scale, as a node's transform is made. */
    static Matrix of(Vector position, Quaternion rotation, Vector scale) {
        float x = rotation.x, y = rotation.y, z = rotation.z, w = rotation.w;
        float[] rotationColumns = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w),
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w),
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y)};
        float[] scales = {scale.x, scale.y, scale.z};
        float[] m = new float[16];
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                m[column * 4 + row] = rotationColumns[column * 3 + row] * scales[column];
            }
        }
        m[12] = position.x;
        m[13] = position.y;
        m[14] = position.z;
        m[15] = 1;
        return new Matrix(m);
    }

    public Vector extractTranslation() {
        return new Vector(values[12], values[13], values[14]);
    }

    public Vector extractScale() {
        return new Vector(column(0).magnitude(), column(1).magnitude(), column(2).magnitude());
    }

    /** The rotation left once the given scale is divided out of the upper 3x3. */
    public Quaternion extractRotation(Vector scale) {
        float m00 = values[0] / scale.x, m10 = values[1] / scale.x, m20 = values[2] / scale.x;
        float m01 = values[4] / scale.y, m11 = values[5] / scale.y, m21 = values[6] / scale.y;
        float m02 = values[8] / scale.z, m12 = values[9] / scale.z, m22 = values[10] / scale.z;
        float trace = m00 + m11 + m22;
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1) * 2;
            return new Quaternion((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, s / 4);
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
            return new Quaternion(s / 4, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
            return new Quaternion((m01 + m10) / s, s / 4, (m12 + m21) / s, (m02 - m20) / s);
        } else {
            float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
            return new Quaternion((m02 + m20) / s, (m12 + m21) / s, s / 4, (m10 - m01) / s);
        }
    }

    public Matrix multiply(Matrix other) {
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += values[k * 4 + row] * other.values[column * 4 + k];
                }
                result[column * 4 + row] = sum;
            }
        }
        return new Matrix(result);
    }

    /** The point moved by this transform. */
    public Vector multiply(Vector point) {
        return new Vector(
                values[0] * point.x + values[4] * point.y + values[8] * point.z + values[12],
                values[1] * point.x + values[5] * point.y + values[9] * point.z + values[13],
                values[2] * point.x + values[6] * point.y + values[10] * point.z + values[14]);
    }

    /** The inverse of a transform made of rotation, scale and translation. */
    public Matrix invert() {
        Vector scale = extractScale();
        float[] m = new float[16];
        float[] inverseScale = {1 / (scale.x * scale.x), 1 / (scale.y * scale.y), 1 / (scale.z * scale.z)};
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                m[column * 4 + row] = values[row * 4 + column] * inverseScale[row];
            }
        }
        m[15] = 1;
        Vector translation = new Matrix(m).multiply(extractTranslation());
        m[12] = -translation.x;
        m[13] = -translation.y;
        m[14] = -translation.z;
        return new Matrix(m);
    }

    public float[] toArray() {
        return values.clone();
    }

    private Vector column(int index) {
        return new Vector(values[index * 4], values[index * 4 + 1], values[index * 4 + 2]);
    }
}
