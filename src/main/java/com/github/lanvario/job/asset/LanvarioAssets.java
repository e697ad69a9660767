package com.github.lanvario.job.asset;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;

import com.github.lanvario.job.exception.LanvarioRuntimeException;
import com.viro.core.Object3D;

import java.io.IOException;
import java.io.InputStream;

public class LanvarioAssets {
    private static final String ASSET_URI_PREFIX = "file:///android_asset/";

    /**
     * The texture is kept as a bare asset name without the URI prefix, which is the form
     * AssetManager.open expects.
     */
    public static final LanvarioTextured3dAsset ARROW
        = new LanvarioTextured3dAsset(ASSET_URI_PREFIX, "arrow.obj", Object3D.Type.OBJ, "arrow.png");

    public static final Lanvario3dAsset FLOWERS
        = new Lanvario3dAsset(ASSET_URI_PREFIX, "object_flowers.vrx", Object3D.Type.FBX);

    public static final LanvarioAsset GRID_TEXTURE
        = new LanvarioAsset(ASSET_URI_PREFIX, "stm_grid.jpg");

    /**
     * Loads a bitmap from the assets, wrapping the inability to open it
     * in a RuntimeException.
     *
     * @param assetManager manager
     * @param source bitmap source
     * @return bitmap
     * @throws LanvarioRuntimeException in the event of failure
     */
    public static Bitmap bitmapFromAsset(@NonNull final AssetManager assetManager, final String source) {
        try (InputStream ins = assetManager.open(source)) {
            // decodeStream returns null instead of throwing when the asset exists but is not a
            // decodable image, so callers can still receive null.
            return BitmapFactory.decodeStream(ins);
        } catch (final IOException ioe) {
            final String msg = "Unable to find image [" + source + "] in assets!";
            Log.w("Viro", msg);
            // An unchecked exception is thrown, so callers need no try/catch, but a missing asset
            // ends the call unless someone catches it.
            throw new LanvarioRuntimeException(msg);
        }
    }
}
