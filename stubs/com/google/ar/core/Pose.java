// Stand-in for ARCore's Pose, a rigid transform: a translation and a rotation quaternion (x, y, z,
// w), with real math. ARCore is the device's AR service: the served 1.56.0 needs that service and
// its native library.
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    /** The 4x4 column-major matrix of this pose: rotation, then translation. */
    public void toMatrix(float[] dest, int offset) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                translation[0], translation[1], translation[2], 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }

    public Pose inverse() {
        float[] inverseRotation = {-rotation[0], -rotation[1], -rotation[2], rotation[3]};
        float[] matrix = new float[16];
        new Pose(new float[3], inverseRotation).toMatrix(matrix, 0);
        float[] inverseTranslation = new float[3];
        for (int row = 0; row < 3; row++) {
            inverseTranslation[row] = -(matrix[row] * translation[0] + matrix[4 + row] * translation[1]
                    + matrix[8 + row] * translation[2]);
        }
        return new Pose(inverseTranslation, inverseRotation);
    }
}
