package com.github.lanvario.job.model;

import android.os.Bundle;

/**
 * Basic model object that can be encoded into a Bundle,
 * for passing complex objects in Bundles.
 */
public interface Bundleable {
    /**
     * Returns this object's data as a Bundle, so it can be nested inside other Bundles.
     */
    Bundle toBundle();
}
