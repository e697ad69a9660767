package com.lanvario.pro;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.github.lanvario.job.LanvarioJobError;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.LanvarioViewHandler;
import com.github.lanvario.job.model.Bundleable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Base of the native modules that JS calls on one kind of Lanvario view by its React tag. Each call
 * runs in a UI block, where the subclass finds the view and hands it to the handler, and settles its
 * promise through merge.
 */
public abstract class BaseLanvarioExperienceManager<V extends View> extends ReactContextBaseJavaModule {

    public BaseLanvarioExperienceManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Resolves the view of the tag and runs the handler on it, or rejects the promise when the view
     * is not of the kind this module handles.
     */
    protected abstract void lanvarioExecute(NativeViewHierarchyManager nvhm, int tag, Promise promise,
                                            LanvarioViewHandler handler);

    /** The lookup waits for the UI operations already queued, so a view created in the same batch is found. */
    protected void withLanvarioView(final int tag, final Promise promise, final LanvarioViewHandler handler) {
        getReactApplicationContext()
            .getNativeModule(UIManagerModule.class)
            .addUIBlock(new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                    lanvarioExecute(nativeViewHierarchyManager, tag, promise, handler);
                }
            });
    }

    /**
     * Settles the promise with the result: a Bundleable value, such as ImageData, goes to JS as the
     * map of its bundle, and an error rejects with its code as a string.
     */
    protected <T> void merge(LanvarioResult<T> result, final Promise promise) {
        result.then(new DoneCallback<T>() {
            @Override
            public void onDone(T value) {
                promise.resolve(value instanceof Bundleable ? Arguments.fromBundle(((Bundleable) value).toBundle()) : value);
            }
        }).fail(new FailCallback<LanvarioJobError>() {
            @Override
            public void onFail(LanvarioJobError error) {
                promise.reject("" + error.getCode(), error.getMessage(), error.getError());
            }
        });
    }
}
