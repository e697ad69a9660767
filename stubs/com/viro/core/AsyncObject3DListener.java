// Stand-in for ViroCore's AsyncObject3DListener, told whether a model loaded. ViroCore is a
// renderer and is not served.
package com.viro.core;

public interface AsyncObject3DListener {
    void onObject3DLoaded(Object3D object3D, Object3D.Type type);

    void onObject3DFailed(String error);
}
