/*
 * Turns the job library's callbacks into React Native direct events aimed at one view's tag. The
 * exported map lists the seven event names, and the inner delegate, built around a
 * ThemedReactContext, packs each callback's data into a WritableMap and emits it through
 * RCTEventEmitter with the view id it was given. Two callbacks share onRecordEnd: one carries only
 * a uri, the other a whole record session. Subclasses inherit the event export and build the
 * delegate for their views.
 */
package com.lanvario.pro;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.github.lanvario.job.LanvarioJobDelegate;
import com.github.lanvario.job.PauseEvent;
import com.github.lanvario.job.RecordSession;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Base manager of the app's Lanvario views. It exports the views' native callbacks as React Native
 * direct events, and its delegate sends them to JS.
 */
public abstract class BaseLanvarioViewManager<T extends View> extends SimpleViewManager<T> {

    private static final String ON_LANVARIO_LOG = "onLanvarioLog";
    private static final String ON_LANVARIO_ERROR = "onLanvarioError";
    private static final String ON_LANVARIO_STATS = "onLanvarioStats";
    /**
     * Both sendRecordingUri and sendRecordSession emit this event, so a JS handler must accept
     * either a lone uri or a session with start, end and pauseEvents.
     */
    private static final String ON_RECORD_END = "onRecordEnd";
    private static final String ON_TEXT_SELECTED = "onTextSelected";
    private static final String ON_IMAGE_LOADED = "onImageLoaded";
    private static final String ON_LANVARIO_STATUS_CHANGE = "onLanvarioStatusChange";

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each registrationName equals its event name, so JS listens with a prop of the same name,
        // such as onLanvarioLog. A new event needs an entry here as well as a constant above.
        return MapBuilder.builder()
            .put(ON_LANVARIO_LOG, MapBuilder.of("registrationName", ON_LANVARIO_LOG))
            .put(ON_LANVARIO_ERROR, MapBuilder.of("registrationName", ON_LANVARIO_ERROR))
            .put(ON_LANVARIO_STATS, MapBuilder.of("registrationName", ON_LANVARIO_STATS))
            .put(ON_RECORD_END, MapBuilder.of("registrationName", ON_RECORD_END))
            .put(ON_TEXT_SELECTED, MapBuilder.of("registrationName", ON_TEXT_SELECTED))
            .put(ON_IMAGE_LOADED, MapBuilder.of("registrationName", ON_IMAGE_LOADED))
            .put(ON_LANVARIO_STATUS_CHANGE, MapBuilder.of("registrationName", ON_LANVARIO_STATUS_CHANGE))
            .build();
    }

    /**
     * An inner, non-static class, so every instance is made from a manager instance, as
     * manager.new BaseLanvarioJobReactDelegate(context).
     */
    public class BaseLanvarioJobReactDelegate implements LanvarioJobDelegate {

        private final ThemedReactContext reactContext;

        public BaseLanvarioJobReactDelegate(ThemedReactContext reactContext) {
            this.reactContext = reactContext;
        }

        @Override
        public Activity getCurrentActivity() {
            // Asks the React context at each call, so the answer follows the host's current
            // activity rather than the one at construction.
            return reactContext.getCurrentActivity();
        }

        @Override
        public void sendLogMessage(int viewId, String msg) {
            WritableMap params = Arguments.createMap();
            params.putString("message", msg);
            sendJsEvent(viewId, ON_LANVARIO_LOG, params);
        }

        @Override
        public void sendLanvarioStatusChange(int viewId, Map<String, Object> eventMap) {
            // The status map goes to JS key for key, with no renaming or extra fields.
            sendJsEvent(viewId, ON_LANVARIO_STATUS_CHANGE, Arguments.makeNativeMap(eventMap));
        }

        @Override
        public void sendErrorMessage(int viewId, String msg) {
            WritableMap params = Arguments.createMap();
            params.putString("message", msg);
            sendJsEvent(viewId, ON_LANVARIO_ERROR, params);
        }

        @Override
        public void sendStats(int viewId, Map<String, Object> statsMap) {
            sendJsEvent(viewId, ON_LANVARIO_STATS, Arguments.makeNativeMap(statsMap));
        }

        @Override
        public void onTextSelected(int viewId, String text) {
            WritableMap params = Arguments.createMap();
            params.putString("text", text);
            sendJsEvent(viewId, ON_TEXT_SELECTED, params);
        }

        @Override
        public void onImageLoaded(int viewId) {
            // JS gets the event with an empty payload; the tag alone says which view loaded its
            // image.
            sendJsEvent(viewId, ON_IMAGE_LOADED, Arguments.createMap());
        }

        @Override
        public void sendRecordingUri(int viewId, String uri) {
            WritableMap params = Arguments.createMap();
            params.putString("uri", uri);
            sendJsEvent(viewId, ON_RECORD_END, params);
        }

        @Override
        public void sendRecordSession(int viewId, RecordSession session) {
            WritableMap params = Arguments.createMap();
            // An incomplete session still emits onRecordEnd, but with an empty map, so JS learns
            // the recording ended without getting a uri or times.
            if (session.isComplete()) {
                // With the zone set to UTC, the Z pattern letter writes the offset as +0000, so
                // every time string ends in +0000 rather than the letter Z.
                final String dateFormatStr = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
                // A fresh formatter is built on each call; SimpleDateFormat keeps mutable state
                // while formatting, so sharing one instance across threads would need guarding.
                final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                params.putString("uri", session.getOutputFile());
                params.putString("start", dateFormat.format(session.getStart()));
                params.putString("end", dateFormat.format(session.getEnd()));
                final WritableArray pauseEvents = Arguments.createArray();
                // Each pause becomes a map of its start and end in the same format. Both dates
                // must be set, since formatting a null Date throws.
                for (PauseEvent event : session.getPauseEvents()) {
                    final WritableMap pauseEvent = Arguments.createMap();
                    pauseEvent.putString("start", dateFormat.format(event.getStart()));
                    pauseEvent.putString("end", dateFormat.format(event.getEnd()));
                    pauseEvents.pushMap(pauseEvent);
                }
                params.putArray("pauseEvents", pauseEvents);
            }
            sendJsEvent(viewId, ON_RECORD_END, params);
        }

        private void sendJsEvent(int viewId, String eventName, WritableMap params) {
            // receiveEvent addresses the view by its React tag, so viewId must be the tag JS
            // rendered the view under, or no listener receives the event.
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, eventName, params);
        }
    }
}
