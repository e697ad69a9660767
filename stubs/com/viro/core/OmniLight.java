// Stand-in for ViroCore's OmniLight, a point light that fades between two distances. ViroCore is a
// renderer and is not served.
package com.viro.core;

public class OmniLight extends Light {
    private float attenuationStartDistance = 2;
    private float attenuationEndDistance = 10;

    public void setAttenuationStartDistance(float distance) {
        attenuationStartDistance = distance;
    }

    public void setAttenuationEndDistance(float distance) {
        attenuationEndDistance = distance;
    }
}
