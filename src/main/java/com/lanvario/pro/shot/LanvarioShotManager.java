/*
 * Sends JavaScript commands to shot views by React tag. Each @ReactMethod wraps its view call in a
 * handler given to withLanvarioView, and lanvarioExecute resolves the tag and runs that handler
 * only for a LanvarioShotView, rejecting the promise otherwise. convertToImage, clear and destroy
 * pass the view's result to merge with the promise, while the three text commands call the view
 * and then resolve the promise with true.
 */
package com.lanvario.pro.shot;

import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.github.lanvario.job.LanvarioViewHandler;
import com.github.lanvario.job.shot.LanvarioShotView;
import com.lanvario.pro.BaseLanvarioExperienceManager;

public class LanvarioShotManager extends BaseLanvarioExperienceManager<LanvarioShotView> {

    /**
     * Public, so code outside this class can read it; within the class it is the log tag for the
     * type-mismatch error.
     */
    public static final String TAG = LanvarioShotManager.class.getSimpleName();

    public LanvarioShotManager(final ReactApplicationContext context) {
        super(context);

    }

    @Override
    public String getName() {
        // Module name JavaScript uses to reach these commands; it is distinct from the component
        // name RCTLanvarioShotView used by the view manager.
        return "LanvarioShotManager";
    }

    @Override
    protected void lanvarioExecute(NativeViewHierarchyManager nvhm, int tag, Promise promise, LanvarioViewHandler handler) {
        // The tag identifies a native view React created; the view's type is only known after the
        // check below.
        View view = nvhm.resolveView(tag);

        // Only LanvarioShotView passes this check. A mismatch rejects with the same lanvario_job code
        // as the vision manager, so JavaScript cannot tell the two managers apart by error code.
        if(view instanceof LanvarioShotView) {
            handler.handle((LanvarioShotView)view);
        } else {
            Log.e(TAG, "Expected view to be instance of LanvarioShotView, but found: " + view);
            promise.reject("lanvario_job", "Unexpected view type");
        }
    }

    @ReactMethod
    public void convertToImage(final int tag, final Promise promise) {
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioShotView>() {
            @Override
            public void handle(LanvarioShotView lanvarioShotView) {
                merge(lanvarioShotView.convertToImage(), promise);
            }
        });
    }

    // TEXT
    @ReactMethod
    public void addText(final int tag, final String textContent, final Promise promise) {
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioShotView>() {
            @Override
            public void handle(LanvarioShotView lanvarioShotView) {
                // The text commands resolve with true as soon as the view call returns, without
                // using any result from the view, unlike the methods that go through merge.
                lanvarioShotView.addText(textContent);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void deleteText(final int tag, final Promise promise) {
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioShotView>() {
            @Override
            public void handle(LanvarioShotView lanvarioShotView) {
                // deleteText takes no argument, so which text is removed is decided inside the
                // view.
                lanvarioShotView.deleteText();
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void updateText(final int tag, final String textContent, final Promise promise) {
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioShotView>() {
            @Override
            public void handle(LanvarioShotView lanvarioShotView) {
                lanvarioShotView.updateText(textContent);
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void clear(final int tag, final Promise promise) {
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioShotView>() {
            @Override
            public void handle(LanvarioShotView lanvarioShotView) {
                merge(lanvarioShotView.clear(), promise);
            }
        });
    }

    @ReactMethod
    public void destroy(final int tag, final Promise promise) {
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioShotView>() {
            @Override
            public void handle(LanvarioShotView lanvarioShotView) {
                merge(lanvarioShotView.destroy(), promise);
            }
        });
    }
}
