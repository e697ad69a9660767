package com.lanvario.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.github.lanvario.job.LanvarioJobDelegate;
import com.github.lanvario.job.LanvarioJobError;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.RecordSession;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays React Native's part for the tests: starts MainActivity, registers the modules and view
 * managers, creates views under JS tags in a root view, and records every event JS would get.
 */
public class ReactHost implements AutoCloseable {

    /** One event as JS receives it: the target view tag (0 for device events), name and payload. */
    public static class Event {
        public final int tag;
        public final String name;
        public final Map<String, Object> data;

        Event(int tag, String name, Object data) {
            this.tag = tag;
            this.name = name;
            this.data = data == null ? null : ((ReadableMap) data).toHashMap();
        }

        @Override
        public String toString() {
            return name + (tag == 0 ? "" : "@" + tag) + " " + data;
        }
    }

    public final ActivityController<MainActivity> activityController;
    public final MainActivity activity;
    public final ReactApplicationContext context;
    public final UIManagerModule uiManager;
    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private final List<NativeModule> modules;
    private final FrameLayout root;
    private final int rootTag;
    private int nextTag = 2;

    public ReactHost() {
        this(new LanvarioPackage());
    }

    public ReactHost(ReactPackage reactPackage) {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        context.registerJSModule(RCTEventEmitter.class, (tag, name, data) -> events.add(new Event(tag, name, data)));
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(new Event(0, name, data)));
        uiManager = new UIManagerModule(context, reactPackage.createViewManagers(context));
        context.registerNativeModule(uiManager);
        modules = reactPackage.createNativeModules(context);
        for (NativeModule module : modules) {
            context.registerNativeModule(module);
            module.initialize();
        }
        root = new FrameLayout(activity);
        activity.setContentView(root);
        rootTag = uiManager.addRootView(root);
    }

    public <T extends NativeModule> T module(Class<T> moduleClass) {
        return context.getNativeModule(moduleClass);
    }

    /** Creates a view as JS renders a component with these props, under a fresh tag. */
    public int render(String component, Object... props) {
        int tag = nextTag;
        nextTag += 2;
        uiManager.createView(tag, component, rootTag, JavaOnlyMap.of(props));
        uiManager.setChildren(rootTag, JavaOnlyArray.of(tag));
        idleFor(100);
        return tag;
    }

    public List<Event> events(String name) {
        List<Event> found = new ArrayList<>();
        synchronized (events) {
            for (Event event : events) {
                if (event.name.equals(name)) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /** The value a library result resolved with; fails while it is pending or if it was rejected. */
    public static <T> T resolved(LanvarioResult<T> result) {
        if (!result.isResolved()) {
            throw new AssertionError("Expected a resolved result but it is " + result.state());
        }
        final Object[] value = new Object[1];
        result.done(v -> value[0] = v);
        return (T) value[0];
    }

    /** The error a library result was rejected with; fails unless it was rejected. */
    public static LanvarioJobError rejected(LanvarioResult<?> result) {
        if (!result.isRejected()) {
            throw new AssertionError("Expected a rejected result but it is " + result.state());
        }
        final LanvarioJobError[] error = new LanvarioJobError[1];
        result.fail(e -> error[0] = e);
        return error[0];
    }

    /**
     * Calls a module's method as JS does, by name, with a new promise as its last argument, and
     * lets the UI block it queues run.
     */
    public static PromiseImpl call(NativeModule module, String method, Object... args) {
        PromiseImpl promise = new PromiseImpl();
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = promise;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == withPromise.length) {
                try {
                    candidate.invoke(module, withPromise);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        idleFor(100);
        return promise;
    }

    public static PromiseImpl promise() {
        return new PromiseImpl();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger's tap on the view at (x, y), and the time after it for the gesture to settle. */
    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(400);
    }

    /** The view JS rendered under the tag. */
    public <T extends View> T view(int tag) {
        return (T) root.findViewById(tag);
    }

    /** The callback through which the system tells the last granted projection that it ended. */
    private static Object projectionCallback;

    /**
     * The system's answer when the user grants the screen capture that MainActivity asked for: the
     * projection service's binder, which tells the projection when it stops and answers every other
     * call with a default.
     */
    public static Intent screenCaptureGrant() throws ClassNotFoundException {
        Class<?> projectionInterface = Class.forName("android.media.projection.IMediaProjection");
        final Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(projectionInterface.getClassLoader(),
                new Class<?>[]{projectionInterface}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    if (method.getName().equals("start")) {
                        projectionCallback = args[0];
                    } else if (method.getName().equals("stop")) {
                        projectionCallback.getClass().getMethod("onStop").invoke(projectionCallback);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE
                            : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                });
        binder.attachInterface((IInterface) projection, projectionInterface.getName());
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    /** The system ends the granted screen capture, as when the user stops it from the status bar. */
    public static void endScreenCapture() throws ReflectiveOperationException {
        projectionCallback.getClass().getMethod("onStop").invoke(projectionCallback);
        idle();
    }

    /** The GL of the host's rendering thread; there is no GL here, so every call answers 0 or nothing. */
    public static GL10 gl() {
        return (GL10) Proxy.newProxyInstance(
                GL10.class.getClassLoader(),
                new Class<?>[]{GL10.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0) : null);
    }

    /** Adds a view the way another app would show it, full screen over the root view. */
    public void show(View view) {
        root.addView(view);
        idleFor(100);
    }

    /** The delegate of a customer view, the other party of a call, recording its callbacks here. */
    public LanvarioJobDelegate customerDelegate() {
        return new LanvarioJobDelegate() {
            @Override
            public void sendErrorMessage(int elementId, String message) {
                events.add(new Event(elementId, "customerError", JavaOnlyMap.of("message", message)));
            }

            @Override
            public void sendLanvarioStatusChange(int elementId, Map<String, Object> payload) {
                events.add(new Event(elementId, "customerStatusChange", Arguments.makeNativeMap(payload)));
            }

            @Override
            public void sendRecordSession(int elementId, RecordSession session) {
                events.add(new Event(elementId, "customerRecordSession", JavaOnlyMap.of("uri", session.getOutputFile())));
            }

            @Override
            public void sendRecordingUri(int elementId, String recordingUri) {
                events.add(new Event(elementId, "customerRecordingUri", JavaOnlyMap.of("uri", recordingUri)));
            }

            @Override
            public Activity getCurrentActivity() {
                return activity;
            }

            @Override
            public void onTextSelected(int elementId, String selectedText) {
                events.add(new Event(elementId, "customerTextSelected", JavaOnlyMap.of("text", selectedText)));
            }

            @Override
            public void onImageLoaded(int viewId) {
                events.add(new Event(viewId, "customerImageLoaded", null));
            }

            @Override
            public void sendStats(int viewId, Map<String, Object> stats) {
                events.add(new Event(viewId, "customerStats", Arguments.makeNativeMap(stats)));
            }

            @Override
            public void sendLogMessage(int viewId, String message) {
                events.add(new Event(viewId, "customerLog", JavaOnlyMap.of("message", message)));
            }
        };
    }

    @Override
    public void close() {
        for (NativeModule module : modules) {
            module.onCatalystInstanceDestroy();
        }
    }
}
