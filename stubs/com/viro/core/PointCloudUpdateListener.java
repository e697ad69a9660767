// Stand-in for ViroCore's PointCloudUpdateListener, told of each frame's AR feature points.
// ViroCore is a renderer and is not served.
package com.viro.core;

public interface PointCloudUpdateListener {
    void onUpdate(ARPointCloud pointCloud);
}
