package com.allaza.quabefen;

import android.app.Application;
import android.content.Context;

import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;

/**
 * The app's Application: holds the context for the whole app and starts the sharing service.
 */
public class QuabeFenApplication extends Application {

    /**
     * Set in onCreate, so this is null before the app has started.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the service starts, so anything that reads getContext during the start finds
        // it set.
        context = getApplicationContext();
        SharingInitiator.getInstance().startQuabeFenService();
    }

    public static Context getContext() {
        return context;
    }
}
