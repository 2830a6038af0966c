// Stand-in for the AATKit ad SDK (not served here): a placement is any int id; its view is an
// empty FrameLayout. Test hook: getReloadCount(id).
package com.intentsoftware.addapptr;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public final class AATKit {
    private static final Map<Integer, View> VIEWS = new HashMap<>();
    private static final Map<Integer, Integer> RELOADS = new HashMap<>();
    private static Context owner;

    private AATKit() {}

    public static synchronized boolean reloadPlacement(int placementId, boolean force) {
        app();
        RELOADS.merge(placementId, 1, Integer::sum);
        // Always true, and no ad loads; AATKit's own call reports whether a reload was started.
        return true;
    }

    /** The same view for a placement for as long as the application lives. */
    public static synchronized View getPlacementView(int placementId) {
        Context app = app();
        return VIEWS.computeIfAbsent(placementId, id -> new FrameLayout(app));
    }

    public static synchronized int getReloadCount(int placementId) {
        app();
        return RELOADS.getOrDefault(placementId, 0);
    }

    // The running application (found without the app's help); a new one (a new test) starts afresh.
    private static Context app() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (app != owner) {
            VIEWS.clear();
            RELOADS.clear();
            owner = app;
        }
        return app;
    }
}
