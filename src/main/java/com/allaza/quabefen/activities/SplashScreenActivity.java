package com.allaza.quabefen.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import quabefen.allaza.at.quabefen.R;

import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;

/**
 * Shows a splash screen and continues to the main activity once the
 * sharing service is connected.
 */
public class SplashScreenActivity extends Activity {

    private BroadcastReceiver serviceConnectedReceiver;

    private long startTime;
    /**
     * Minimum time in milliseconds the splash stays visible.
     */
    private long delay = 1000;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        startTime = System.currentTimeMillis();
    }

    /**
     * Opens the main activity after the given delay and closes the splash, so back does not return
     * here.
     */
    private void continueWithQuabeFen(long delay){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashScreenActivity.this, QuabeFenMainActivity.class);
                startActivity(i);
                finish(); // destroy splash activity
            }
        }, delay);
    };

    @Override
    protected void onResume() {
        super.onResume();
        // When the service is already up, the full delay is waited.
        if (SharingInitiator.getInstance().serviceReady()) {
            continueWithQuabeFen(delay);
        } else {
            // Wait for the service connection broadcast
            this.serviceConnectedReceiver = new ServiceConnectedBroadcastReceiver();
            // Registered on each resume while the service is not ready, and unregistered in
            // onPause.
            this.registerReceiver(this.serviceConnectedReceiver, new IntentFilter("SERVICE_CONNECTED"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // a pending start is posted again by the next resume
        handler.removeCallbacksAndMessages(null);
        try {
            if (this.serviceConnectedReceiver != null) {
                // Unregistering a receiver that is no longer registered throws
                // IllegalArgumentException, which is ignored below.
                this.unregisterReceiver(this.serviceConnectedReceiver);
            }
        } catch (IllegalArgumentException e) {
            // Tried to unregister something that's not registered
        }
    }

    /**
     * Defines a BroadcastReceiver to work with the service connection behavior.
     *
     * When the service is correctly started this activity navigates to the
     * next one.
     */
    private class ServiceConnectedBroadcastReceiver extends BroadcastReceiver {

        public ServiceConnectedBroadcastReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            long stopTime = System.currentTimeMillis();
            // Wait only for the rest of the splash delay
            long newDelay = stopTime- startTime > delay? 0: delay - (stopTime- startTime);
            continueWithQuabeFen(newDelay);

        }
    }
}
