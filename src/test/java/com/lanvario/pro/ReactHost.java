package com.lanvario.pro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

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

    public final MainActivity activity;
    public final ReactApplicationContext context;
    public final UIManagerModule uiManager;
    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private final List<NativeModule> modules;
    private final int rootTag;
    private int nextTag = 2;

    public ReactHost(ReactPackage reactPackage) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
        FrameLayout root = new FrameLayout(activity);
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
        idle();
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

    public static PromiseImpl promise() {
        return new PromiseImpl();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        for (NativeModule module : modules) {
            module.onCatalystInstanceDestroy();
        }
    }
}
