package com.github.lanvario.job.model;

import com.github.lanvario.job.exception.LanvarioInvalidJSONException;

/**
 * A point in world space, read from the "x,y,z" strings that feature points travel as.
 */
public class Coordinate {

    private final Float x;
    private final Float y;
    private final Float z;

    /**
     * "0.12,-0.50,1.00" gives (0.12, -0.5, 1.0). A string of any other part count is refused, and
     * a part that is not a number throws NumberFormatException.
     */
    public Coordinate(final String value) {
        final String[] parts = value.split(",", -1);
        if (parts.length != 3) {
            throw new LanvarioInvalidJSONException("Expected a coordinate as 'x,y,z' but got: " + value);
        }
        this.x = Float.valueOf(parts[0].trim());
        this.y = Float.valueOf(parts[1].trim());
        this.z = Float.valueOf(parts[2].trim());
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Float getZ() {
        return z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
