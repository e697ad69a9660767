// Stand-in for ViroCore's Camera, set on the node a view renders from. ViroCore is a renderer and
// is not served.
package com.viro.core;

public class Camera {
    private float fieldOfView = 60;

    /** In degrees, along the view's larger side. */
    public void setFieldOfView(float fieldOfView) {
        this.fieldOfView = fieldOfView;
    }

    public float getFieldOfView() {
        return fieldOfView;
    }
}
