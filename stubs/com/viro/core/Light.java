// Stand-in for ViroCore's Light, a light on a node. ViroCore is a renderer and is not served.
package com.viro.core;

public abstract class Light {
}
