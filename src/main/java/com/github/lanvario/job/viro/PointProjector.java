/*
 * Declares conversion of a point to and from projected coordinates.
 */
package com.github.lanvario.job.viro;

import com.viro.core.Vector;

public interface PointProjector {

    Vector projectPoint(final float x, final float y, final float z);

    Vector unprojectPoint(final float x, final float y, final float z);
}
