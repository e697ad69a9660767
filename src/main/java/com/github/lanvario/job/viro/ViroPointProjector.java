/*
 * Adapts a ViroView to the PointProjector interface: each call wraps the three floats in a new
 * Vector and hands it to the view's projectPoint or unprojectPoint.
 */
package com.github.lanvario.job.viro;

import com.viro.core.Vector;
import com.viro.core.ViroView;

public class ViroPointProjector implements PointProjector {

    private final ViroView viroView;

    public ViroPointProjector(ViroView view) {
        viroView = view;
    }

    @Override
    public Vector projectPoint(float x, float y, float z) {
        return viroView.projectPoint(new Vector(x, y, z));
    }

    @Override
    public Vector unprojectPoint(float x, float y, float z) {
        return viroView.unprojectPoint(new Vector(x, y, z));
    }
}
