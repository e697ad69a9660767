// Stand-in for ViroCore's Vector, a 3D vector, with real vector math. ViroCore is a renderer and is
// not served.
package com.viro.core;

public class Vector {
    public final float x;
    public final float y;
    public final float z;

    public Vector() {
        this(0f, 0f, 0f);
    }

    public Vector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector(double x, double y, double z) {
        this((float) x, (float) y, (float) z);
    }

    public Vector(float[] xyz) {
        this(xyz[0], xyz[1], xyz[2]);
    }

    public Vector add(Vector other) {
        return new Vector(x + other.x, y + other.y, z + other.z);
    }

    public Vector subtract(Vector other) {
        return new Vector(x - other.x, y - other.y, z - other.z);
    }

    public Vector scale(float factor) {
        return new Vector(x * factor, y * factor, z * factor);
    }

    public float dot(Vector other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vector cross(Vector other) {
        return new Vector(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public float magnitude() {
        return (float) Math.sqrt(dot(this));
    }

    /** The unit vector in this direction; the zero vector stays zero. */
    public Vector normalize() {
        float magnitude = magnitude();
        return magnitude == 0 ? new Vector() : scale(1 / magnitude);
    }

    public float distance(Vector other) {
        return subtract(other).magnitude();
    }

    public Vector midpoint(Vector other) {
        return add(other).scale(0.5f);
    }

    public float[] toArray() {
        return new float[]{x, y, z};
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Vector)) {
            return false;
        }
        Vector vector = (Vector) other;
        return Float.compare(x, vector.x) == 0 && Float.compare(y, vector.y) == 0 && Float.compare(z, vector.z) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Float.floatToIntBits(x) + Float.floatToIntBits(y)) + Float.floatToIntBits(z);
    }

    @Override
    public String toString() {
        return "[x: " + x + ", y: " + y + ", z: " + z + "]";
    }
}
