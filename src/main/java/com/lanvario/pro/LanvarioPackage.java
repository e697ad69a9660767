/*
 * Gives React Native the app's native modules and view managers. createNativeModules builds each
 * module around the application context it receives, while createViewManagers builds its managers
 * with no context at all, since React Native passes a themed context to a manager each time it
 * creates a view.
 */
package com.lanvario.pro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanvario.pro.call.LanvarioCallsManager;
import com.lanvario.pro.job.LanvarioJobManager;
import com.lanvario.pro.job.LanvarioJobViewARManager;
import com.lanvario.pro.job.LanvarioJobViewManager;
import com.lanvario.pro.offline.LanvarioVisionARViewManager;
import com.lanvario.pro.offline.LanvarioVisionManager;
import com.lanvario.pro.offline.LanvarioVisionViewManager;
import com.lanvario.pro.shot.LanvarioShotManager;
import com.lanvario.pro.shot.LanvarioShotViewManager;
import com.lanvario.pro.video.VideoPlayer;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native side as React Native loads it: its modules and its view managers.
 */
public class LanvarioPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Five modules, all built on the same reactContext; Arrays.asList returns a fixed-size
        // list, so a new module is added as a further argument here and never by calling add on
        // the result.
        return Arrays.<NativeModule>asList(
                new LanvarioJobManager(reactContext),
                new LanvarioVisionManager(reactContext),
                new LanvarioShotManager(reactContext),
                new LanvarioCallsManager(reactContext),
                new VideoPlayer(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Five view managers, none given a context here; the order of the list does not matter to
        // how they are looked up by name.
        return Arrays.<ViewManager>asList(
                new LanvarioJobViewManager(),
                new LanvarioJobViewARManager(),
                new LanvarioVisionViewManager(),
                new LanvarioVisionARViewManager(),
                new LanvarioShotViewManager());
    }
}
