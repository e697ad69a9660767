/*
 * Exposes commands to JavaScript for vision views identified by their React tag. Each @ReactMethod
 * passes the tag and its promise to withLanvarioView together with a handler that calls the view.
 * lanvarioExecute resolves the tag through the native view hierarchy and runs that handler only
 * when the view implements LanvarioVisionApi. The handler then passes the view call's result to
 * merge together with the same promise.
 */
package com.lanvario.pro.offline;

import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.github.lanvario.job.LanvarioViewHandler;
import com.github.lanvario.job.offline.LanvarioVisionApi;
import com.github.lanvario.job.offline.LanvarioVisionView;
import com.lanvario.pro.BaseLanvarioExperienceManager;

public class LanvarioVisionManager extends BaseLanvarioExperienceManager<LanvarioVisionView> {

    /**
     * Log tag taken from the class's simple name, so renaming the class also changes the tag the
     * error below is logged under.
     */
    private static final String TAG = LanvarioVisionManager.class.getSimpleName();

    public LanvarioVisionManager(final ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // Module name under which JavaScript reaches these commands; callers look it up by this
        // exact string.
        return "LanvarioVisionManager";
    }

    @Override
    protected void lanvarioExecute(NativeViewHierarchyManager nvhm, int tag, Promise promise, LanvarioViewHandler handler) {
        // The tag comes straight from the JavaScript call, and no view type is assumed until the
        // check below.
        View view = nvhm.resolveView(tag);

        // The check is on the LanvarioVisionApi interface, not LanvarioVisionView, so any view
        // implementing it is accepted. For any other view the handler is not run and the promise
        // is rejected with code lanvario_job.
        if(view instanceof LanvarioVisionApi) {
            handler.handle((LanvarioVisionApi)view);
        } else {
            Log.e(TAG, "Expected view to be instance of LanvarioVisionView, but found: " + view);
            promise.reject("lanvario_job", "Unexpected view type");
        }
    }

    @ReactMethod
    public void prepareLocalVideo(final int tag, final Promise promise) {
        // Each command captures its own promise in the handler, so on this path the promise is
        // either rejected by lanvarioExecute or handed to merge with the view's result, not both.
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioVisionApi>() {
            @Override
            public void handle(final LanvarioVisionApi visionApi) {
                // The handler only runs after the view type check in lanvarioExecute has passed.
                merge(visionApi.prepareLocalVideo(), promise);
            }
        });
    }

    @ReactMethod
    public void destroy(final int tag, final Promise promise) {
        // destroy and clear have the same names as LanvarioShotManager's commands but act only on
        // views that pass the LanvarioVisionApi check.
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioVisionApi>() {
            @Override
            public void handle(final LanvarioVisionApi visionApi) {
                merge(visionApi.destroy(), promise);
            }
        });
    }

    @ReactMethod
    public void toggleRecordingStatus(final int tag, final Boolean recording, final Promise promise) {
        // recording is a boxed Boolean and reaches the view unchanged, including when it is null.
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioVisionApi>() {
            @Override
            public void handle(final LanvarioVisionApi visionApi) {
                merge(visionApi.toggleRecordingStatus(recording), promise);
            }
        });
    }

    @ReactMethod
    public void capture(final int tag, final Promise promise) {
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioVisionApi>() {
            @Override
            public void handle(final LanvarioVisionApi visionApi) {
                merge(visionApi.capture(), promise);
            }
        });
    }

    @ReactMethod
    public void clear(final int tag, final Promise promise) {
        withLanvarioView(tag, promise, new LanvarioViewHandler<LanvarioVisionApi>() {
            @Override
            public void handle(final LanvarioVisionApi visionApi) {
                merge(visionApi.clear(), promise);
            }
        });
    }
}
