package com.allaza.quabefen;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.allaza.quabefen.network.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import quabefen.allaza.at.quabefen.R;

/**
 * The app under Robolectric, which plays Android's part: binding NetworkService creates it and
 * hands its binder to the connection, the last unbind destroys it. Each JVM gets its own bus
 * discovery folder unless one is given, and the success sound is known to the media player.
 */
public class TestQuabeFenApplication extends QuabeFenApplication {

    /** How often a NetworkService was created in this JVM. */
    public static int servicesCreated;

    private final Map<ServiceConnection, ServiceController<NetworkService>> services = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        // A discovery folder given as a system property is kept; otherwise each JVM makes a fresh
        // temporary one.
        if (System.getProperty("alljoyn.discovery.dir") == null) {
            try {
                System.setProperty("alljoyn.discovery.dir", Files.createTempDirectory("discovery").toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Registers the success sound's resource URI with the shadow media player as 100 ms long
        // with no preparation delay, so the app can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + getPackageName() + "/" + R.raw.sound_success),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        // Both settings come before super.onCreate, which binds the service.
        super.onCreate();
    }

    /** Like Android, creates the service and connects on the main thread, whichever thread binds. */
    @Override
    public boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        // Posted, so creation and onServiceConnected happen on the main looper later, never inside
        // the caller; true is returned before the service exists.
        main.post(new Runnable() {
            @Override
            public void run() {
                ServiceController<NetworkService> controller = Robolectric.buildService(NetworkService.class, intent).create();
                // Keyed by connection so unbindService can find the controller to destroy.
                services.put(connection, controller);
                servicesCreated++;
                connection.onServiceConnected(new ComponentName(TestQuabeFenApplication.this, NetworkService.class),
                        controller.get().onBind(intent));
            }
        });
        return true;
    }

    @Override
    public void unbindService(final ServiceConnection connection) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // A connection that was never bound, or is already unbound, is ignored.
                ServiceController<NetworkService> controller = services.remove(connection);
                if (controller != null) {
                    controller.destroy();
                }
            }
        });
    }
}
