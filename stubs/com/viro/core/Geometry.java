// Stand-in for ViroCore's Geometry, a shape with its materials; its bounding box comes from its
// size. ViroCore is a renderer and is not served.
package com.viro.core;

import java.util.ArrayList;
import java.util.List;

public abstract class Geometry {
    private List<Material> materials = new ArrayList<>();

    public void setMaterials(List<Material> materials) {
        this.materials = new ArrayList<>(materials);
    }

    public List<Material> getMaterials() {
        return materials;
    }

    abstract BoundingBox getBoundingBox();

    static BoundingBox centred(float width, float height, float length) {
        return new BoundingBox(-width / 2, width / 2, -height / 2, height / 2, -length / 2, length / 2);
    }
}
