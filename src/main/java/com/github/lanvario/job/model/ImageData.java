/*
 * Carries one captured picture: its uri plus optional AR data, namely camera transform, feature
 * point strings, AR element bundles and a flattened image uri. The private constructor is reached
 * only through three static factories, each filling a different subset and leaving the rest null.
 * toBundle then writes every field under fixed keys, nulls included, for passing the picture
 * between components.
 */
package com.github.lanvario.job.model;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Model class to encapsulate data within an image/picture taken by a user.
 */
public class ImageData implements Bundleable {

    private final String uri;
    private final float[] cameraTransform;
    private final ArrayList<String> fpCloud; // All feature points in an image
    private final ArrayList<Bundle> arElements;
    private final String flattenedImageUri;

    private ImageData(@NonNull String uri,
                      float[] cameraTransform,
                      List<String> fpCloud,
                      List<Bundle> arElements,
                      String flattenedImageUri) {
        this.uri = uri;
        this.cameraTransform = cameraTransform;
        // Lists are copied into ArrayLists so toBundle can use putStringArrayList and
        // putSerializable, and later changes to the caller's lists do not show here; the float
        // array, by contrast, is stored by reference.
        this.fpCloud = fpCloud == null ? null : new ArrayList<>(fpCloud);
        this.arElements = arElements == null ? null : new ArrayList<>(arElements);
        this.flattenedImageUri = flattenedImageUri;
    }

    // Plain picture in non-AR mode: only the uri is set
    public static ImageData forNonARLanvarioShot(String uri) {
        // No transform, feature points, AR elements or flattened uri, so toBundle stores null
        // under those keys.
        return new ImageData(uri, null, null, null, null);
    }

    // Updated image with its AR elements
    public static ImageData forARImageUpdated(String uri, List<Bundle> arObjects) {
        return new ImageData(uri, null, null, arObjects, null);
    }

    // Full data for an AR picture
    public static ImageData forARLanvarioShot(String uri,
                                            float[] cameraTransform,
                                            List<String> fpCloud,
                                            List<Bundle> arObjects,
                                            String flattenedImageUri) {
        return new ImageData(uri, cameraTransform, fpCloud, arObjects, flattenedImageUri);
    }

    // -- Getters
    public String getUri() {
        return this.uri;
    }

    public float[] getCameraTransform() {
        return this.cameraTransform;
    }

    /**
     * Returns the internal list itself, or null for shots built without feature points.
     */
    public List<String> getFeaturePoints() {
        return this.fpCloud;
    }

    public ArrayList<Bundle> getArElements() {
        return this.arElements;
    }

    @Override
    public String toString() {
        return "ImageData{" +
                "uri=" + uri +
                ", camera=" + Arrays.toString(cameraTransform) +
                ", features=" + fpCloud +
                ", arElements=" + arElements +
                ", flattenedImageUri=" + flattenedImageUri;
    }

    @Override
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        // Every key is written even when its field is null; uri and arElements go in through
        // putSerializable rather than the typed putters.
        bundle.putSerializable("uri", uri);
        bundle.putFloatArray("cameraTransform", cameraTransform);
        bundle.putStringArrayList("featurePoints", fpCloud);
        bundle.putSerializable("arElements", arElements);
        bundle.putString("flattenedImageUri", flattenedImageUri);
        return bundle;
    }
}
