package com.github.lanvario.job.asset;

public class LanvarioAsset {
    private final String name;
    private final String uri;

    LanvarioAsset(final String prefix, final String name) {
        this.name = name;
        this.uri = prefix + name;
    }

    public String getURI() {
        return uri;
    }

    public String getName() {
        return name;
    }
}
