/*
 * Keeps the running Application in a static field and exposes two fixed ad placement ids.
 */
package it.briderix.busuniversal;

import android.app.Application;
import android.content.Context;

/**
 * The process's Application: a static handle for code without a Context, and the ad placements
 * the screens reload.
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance and getAppContext need the Application to have been
     * created.
     */
    private static MyApplication instance;

    public final int bannerPlacementId = 1;

    public final int actualTripBannerPlacementId = 2;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
