// Stand-in for ViroCore's BoundingBox, an axis-aligned box. ViroCore is a renderer and is not
// served.
package com.viro.core;

public class BoundingBox {
    public final float minX;
    public final float maxX;
    public final float minY;
    public final float maxY;
    public final float minZ;
    public final float maxZ;

    public BoundingBox(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /** The box around this one as the transform moves it. */
    BoundingBox transform(Matrix matrix) {
        float[] xs = {minX, maxX};
        float[] ys = {minY, maxY};
        float[] zs = {minZ, maxZ};
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float x : xs) {
            for (float y : ys) {
                for (float z : zs) {
                    float[] corner = matrix.multiply(new Vector(x, y, z)).toArray();
                    for (int i = 0; i < 3; i++) {
                        min[i] = Math.min(min[i], corner[i]);
                        max[i] = Math.max(max[i], corner[i]);
                    }
                }
            }
        }
        return new BoundingBox(min[0], max[0], min[1], max[1], min[2], max[2]);
    }
}
