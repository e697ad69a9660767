// Stand-in for ViroCore's Quaternion, a rotation, with real quaternion math. Euler angles are in
// radians and turn about x, then y, then z. ViroCore is a renderer and is not served.
package com.viro.core;

public class Quaternion {
    public final float x;
    public final float y;
    public final float z;
    public final float w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** The rotation of these Euler angles. */
    public Quaternion(float eulerX, float eulerY, float eulerZ) {
        double cx = Math.cos(eulerX / 2), sx = Math.sin(eulerX / 2);
        double cy = Math.cos(eulerY / 2), sy = Math.sin(eulerY / 2);
        double cz = Math.cos(eulerZ / 2), sz = Math.sin(eulerZ / 2);
        this.x = (float) (sx * cy * cz - cx * sy * sz);
        this.y = (float) (cx * sy * cz + sx * cy * sz);
        this.z = (float) (cx * cy * sz - sx * sy * cz);
        this.w = (float) (cx * cy * cz + sx * sy * sz);
    }

    public Vector toEuler() {
        double sinY = Math.max(-1, Math.min(1, 2 * (w * y - z * x)));
        return new Vector(
                Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y)),
                Math.asin(sinY),
                Math.atan2(2 * (w * z + x * y), 1 - 2 * (y * y + z * z)));
    }

    /** x, y, z, w. */
    public float[] toArray() {
        return new float[]{x, y, z, w};
    }

    @Override
    public String toString() {
        return "[x: " + x + ", y: " + y + ", z: " + z + ", w: " + w + "]";
    }
}
