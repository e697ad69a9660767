// Stand-in for ViroCore's Material, how a geometry looks. ViroCore is a renderer and is not served.
package com.viro.core;

/**
 * Settings are only stored here and nothing reads them back, while ViroCore's renderer shades the
 * geometry with them.
 */
public class Material {
    public enum LightingModel { CONSTANT, LAMBERT, BLINN, PHONG, PHYSICALLY_BASED }

    public enum ShadowMode { NORMAL, DISABLED, TRANSPARENT }

    private int diffuseColor = 0xFFFFFFFF;
    private Texture diffuseTexture;
    private LightingModel lightingModel = LightingModel.CONSTANT;
    private ShadowMode shadowMode = ShadowMode.NORMAL;

    public void setDiffuseColor(int color) {
        diffuseColor = color;
    }

    public void setDiffuseTexture(Texture texture) {
        diffuseTexture = texture;
    }

    public static class MaterialBuilder {
        private final Material material = new Material();

        public MaterialBuilder diffuseColor(int color) {
            material.diffuseColor = color;
            return this;
        }

        public MaterialBuilder lightingModel(LightingModel lightingModel) {
            material.lightingModel = lightingModel;
            return this;
        }

        public MaterialBuilder shadowMode(ShadowMode shadowMode) {
            material.shadowMode = shadowMode;
            return this;
        }

        public Material build() {
            return material;
        }
    }
}
