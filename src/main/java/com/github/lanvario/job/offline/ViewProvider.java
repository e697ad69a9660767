/*
 * Supplies a View subtype V on request and offers a destroy step.
 */
package com.github.lanvario.job.offline;

import android.view.View;

public interface ViewProvider<V extends View> {
    V provideView();
    void destroy();
}
