// Stand-in for ViroCore's Polyline geometry, a line through points with a thickness. ViroCore is a
// renderer and is not served.
package com.viro.core;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Geometry {
    private final List<Vector> points;
    private final float thickness;

    public Polyline(List<Vector> points, float thickness) {
        this.points = new ArrayList<>(points);
        this.thickness = thickness;
    }

    @Override
    BoundingBox getBoundingBox() {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Vector point : points) {
            float[] xyz = point.toArray();
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], xyz[i] - thickness / 2);
                max[i] = Math.max(max[i], xyz[i] + thickness / 2);
            }
        }
        return points.isEmpty() ? centred(0, 0, 0) : new BoundingBox(min[0], max[0], min[1], max[1], min[2], max[2]);
    }
}
