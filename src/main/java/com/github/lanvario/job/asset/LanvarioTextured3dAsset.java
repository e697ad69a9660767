/*
 * Adds a texture file name to a 3D asset; the texture name is kept as given and, unlike the model
 * locator, is not prefixed into a URI.
 */
package com.github.lanvario.job.asset;

import com.viro.core.Object3D;

public class LanvarioTextured3dAsset extends Lanvario3dAsset {

    private final String textureFile;

    LanvarioTextured3dAsset(final String prefix, final String locator, final Object3D.Type type, final String textureFile) {
        super(prefix, locator, type);
        this.textureFile = textureFile;
    }

    public String getTextureFile() {
        return textureFile;
    }
}
