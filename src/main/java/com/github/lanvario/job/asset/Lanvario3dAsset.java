package com.github.lanvario.job.asset;

import com.viro.core.Object3D;

public class Lanvario3dAsset extends LanvarioAsset {

    private final Object3D.Type type;

    /**
     * Package-private, so these assets are created from this package, as LanvarioAssets does.
     */
    Lanvario3dAsset(final String prefix, final String locator, final Object3D.Type type) {
        super(prefix, locator);
        this.type = type;
    }

    public Object3D.Type getType() {
        return type;
    }
}
