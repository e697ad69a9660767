// Stand-in for ViroCore's ARAnchor, a real-world point AR tracking found; none are found here.
// ViroCore is a renderer and is not served.
package com.viro.core;

public class ARAnchor {
}
