/*
 * Exposes job-view commands to JS as promise-returning methods addressed by a React view tag, plus
 * device capability flags as module constants. Every command goes through withJobView, which
 * queues a UI block so the tag is resolved on the UI thread in order with pending UI operations.
 * If the resolved view implements LanvarioJobViewApi, the matching view operation runs and its
 * LanvarioResult is passed to merge, which settles the promise. connectToRoom first copies its
 * codec names out of the JS array before queuing the block.
 */
package com.lanvario.pro.job;

import android.os.Build;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.github.lanvario.job.LanvarioJobError;
import com.github.lanvario.job.LanvarioJobViewApi;
import com.github.lanvario.job.LanvarioJobViewHandler;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.VideoCodecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Native module that JS calls by view tag. Every method settles its promise through the job view's
 * LanvarioResult, or rejects it when the tag does not resolve to a job view.
 */
public class LanvarioJobManager extends ReactContextBaseJavaModule {

    /**
     * Serves both as the log tag and, through getName, as the module name JS looks up.
     */
    public static final String TAG = "LanvarioJobManager";

    /**
     * Only these ABIs count toward supportsARLanvario. A device matching either one qualifies.
     */
    private static final List<String> VIRO_SUPPORTED_ABIS = Arrays.asList("armeabi-v7a", "arm64-v8a");

    /**
     * Keys under which JS reads the capability flags from the module constants.
     */
    private static final String SUPPORTS_AR_LANVARIO_KEY = "supportsARLanvario";
    private static final String SUPPORTS_RECORDING = "supportsRecording";

    public LanvarioJobManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Stays false unless an ABI check succeeds. For example, a device listing x86 and
        // arm64-v8a shares arm64-v8a with the supported list, so disjoint is false and the flag
        // becomes true.
        boolean supportsArLanvario = false;
        // Build.SUPPORTED_ABIS exists only from API 21. Older devices fall through with
        // supportsArLanvario false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // the collection is disjoint if no element of one list is contained in the second
            // here, we need to reverse that logic (since the `VIRO_SUPPORTED_ABIS` just needs
            // to list one.
            supportsArLanvario = !Collections.disjoint(
                    Arrays.asList(Build.SUPPORTED_ABIS),
                    VIRO_SUPPORTED_ABIS);
        }
        // Recording is reported only on API 24 (N) and above, so a device on API 23 reports false.
        boolean supportsRecording = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        Map<String, Object> constants = new HashMap<>();
        constants.put(SUPPORTS_AR_LANVARIO_KEY, supportsArLanvario);
        constants.put(SUPPORTS_RECORDING, supportsRecording);
        return constants;
    }

    @ReactMethod
    public void prepareLocalAudio(final int viewId, final Promise promise) {
        // The JS call returns at once; the promise settles later, after the block has run on the
        // UI thread and the view's result has completed.
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                merge(jobView.prepareLocalAudio(), promise);
            }
        });
    }

    @ReactMethod
    public void prepareLocalVideo(final int viewId, final Promise promise) {
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                merge(jobView.prepareLocalVideo(), promise);
            }
        });
    }

    @ReactMethod
    public void connectToSync(final int viewId, final String syncName, final String token, final Promise promise) {
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                merge(jobView.connectToSync(syncName, token), promise);
            }
        });
    }

    @ReactMethod
    public void manipulateScene(final int viewId, final ReadableMap config, final Promise promise) {
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                // The ReadableMap is converted to plain Java maps, lists and values inside the UI
                // block, just before the view receives it.
                merge(jobView.manipulateScene(config.toHashMap()), promise);
            }
        });
    }

    @ReactMethod
    public void connectToRoom(
        final int viewId,
        final String jobRoom,
        final String token,
        final ReadableArray codecsArray,
        final Promise promise
    ) {
        // The array is read on the calling thread, so the queued block only holds a plain list. An
        // empty array gives an empty list, and that list is still passed on.
        final List<String> codecNames = new ArrayList<>(codecsArray.size());
        for (int i = 0; i < codecsArray.size(); i++) {
            codecNames.add(codecsArray.getString(i));
        }
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                // The plain names are turned into the view's codec type here, on the UI thread.
                merge(jobView.connectToRoom(jobRoom, token, VideoCodecs.fromNames(codecNames)), promise);
            }
        });
    }

    @ReactMethod
    public void confirmAudioConnection(final int viewId, final Promise promise) {
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                merge(jobView.confirmAudioConnection(), promise);
            }
        });
    }

    @ReactMethod
    public void confirmVideoConnection(final int viewId, final Promise promise) {
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                merge(jobView.confirmVideoConnection(), promise);
            }
        });
    }

    @ReactMethod
    public void destroy(final int viewId, final Promise promise) {
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                // Lets JS tear down a view by tag and learn the outcome. This is separate from the
                // destroy call that the view managers make when React drops the instance.
                merge(jobView.destroy(), promise);
            }
        });
    }

    @ReactMethod
    public void playCameraSound(final int viewId, final Promise promise) {
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                merge(jobView.playCameraSound(), promise);
            }
        });
    }

    @ReactMethod
    public void toggleRecordingStatus(final int viewId, final Boolean nowRecording, final Promise promise) {
        withJobView(viewId, promise, new LanvarioJobViewHandler() {
            @Override
            public void handle(LanvarioJobViewApi jobView) {
                // String.valueOf prints "null" for a null Boolean instead of throwing.
                Log.i(TAG, "toogle record status: " + String.valueOf(nowRecording));
                merge(jobView.toggleRecordingStatus(nowRecording), promise);
            }
        });
    }

    /**
     * Resolves the tag and calls the handler inside one UI block, so the view is looked up and
     * used on the same pass of the UI thread. When the view fails the check, the handler never
     * runs and the promise is rejected with code lanvario_job.
     */
    private void withJobView(final int viewId, final Promise promise, final LanvarioJobViewHandler handler) {
        getReactApplicationContext()
            .getNativeModule(UIManagerModule.class)
            .addUIBlock(new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                    View view = nativeViewHierarchyManager.resolveView(viewId);
                    // A null view also fails this instanceof check and goes to the rejection
                    // branch.
                    if (view instanceof LanvarioJobViewApi) {
                        LanvarioJobViewApi jobView = (LanvarioJobViewApi) view;
                        handler.handle(jobView);
                    } else {
                        Log.e(TAG, "Expected view to be instance of LanvarioJobViewApi, but found: " + view);
                        promise.reject("lanvario_job", "Unexpected view type");
                    }
                }
            });
    }

    /**
     * Adapts a LanvarioResult to a React promise: done resolves with the Boolean and fail rejects.
     * If the result never settles, the promise stays pending.
     */
    private void merge(LanvarioResult<Boolean> result, final Promise promise) {
        result.then(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                promise.resolve(result);
            }
        }).fail(new FailCallback<LanvarioJobError>() {
            @Override
            public void onFail(LanvarioJobError error) {
                // String concatenation turns the code into the string that reject expects, so a
                // code of 3 becomes "3". The message and the wrapped error are passed through
                // unchanged.
                promise.reject(""+error.getCode(), error.getMessage(), error.getError());
            }
        });
    }

    @Override
    public String getName() {
        // JS finds this module under the value of TAG.
        return TAG;
    }

}
