// Stand-in for ViroCore's ARNode, a node kept at an ARAnchor. ViroCore is a renderer and is not
// served.
package com.viro.core;

public class ARNode extends Node {
}
