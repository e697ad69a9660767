package com.github.lanvario.job.tool;

import android.content.Context;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.ProJobViewApi;

/**
 * Provides an enumeration of available handlers and provides a way to
 * find and create a handler using a tool name.
 */
public enum ToolHandlers {
    LASER {
        @Override
        protected ToolHandler createHandler(BaseJobView view, Context context) {
            // Only a ProJobViewApi is accepted, because the view is cast to that type. Any other
            // view, including null, raises IllegalArgumentException.
            if (!(view instanceof ProJobViewApi)) {
                throw new IllegalArgumentException("Laser tool requires a ProJobView");
            }
            return new LaserToolHandler((ProJobViewApi)view, context);
        }
    },

    ARROW {
        @Override
        protected ToolHandler createHandler(BaseJobView view, Context context) {
            if (view == null){
                throw new IllegalArgumentException("Tried to apply arrow to a null view");
            }
            return new ViroArrowHandler(view, context);
        }
    },

    MEASURE {
        @Override
        protected ToolHandler createHandler(BaseJobView view, Context context) {
            // There is no null check here, and the handler constructor reads from the view
            // straight away.
            return new ViroMeasureHandler(view, context);
        }
    };

    /**
     * Determines the handler that should be used for a tool name and
     * creates an appropriate implementation.
     * @param toolName the name of the tool
     * @param view the view to apply the tool and receive updates in
     * @return a handler for the given tool or null if no handler is
     * defined
     */
    public static ToolHandler create(String toolName, BaseJobView view, Context context) {
        // An unknown or null name gives null rather than an exception, so callers must check the
        // result.
        ToolHandlers handlers = forName(toolName);
        return handlers == null ? null : handlers.createHandler(view, context);
    }

    private static ToolHandlers forName(String toolName) {
        if (toolName != null) {
            // Names are matched case-sensitively, so "Arrow" or "LASER" returns null.
            switch (toolName) {
                case "laser":
                    return LASER;
                case "arrow":
                case "arArrow": // alias for arrow
                    return ARROW;
                case "measure":
                    return MEASURE;
            }
        }
        return null;
    }

    protected abstract ToolHandler createHandler(BaseJobView view, Context context);
}
