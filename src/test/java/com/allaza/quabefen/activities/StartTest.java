/*
 * Robolectric tests of startup and of rebuilding the network service. The test application posts
 * each bind to the main looper, so each test builds an activity and then idles the looper for some
 * virtual seconds before checking the service's readiness, the started activity or the count of
 * created services.
 */
package com.allaza.quabefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.allaza.quabefen.TestQuabeFenApplication;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import quabefen.allaza.at.quabefen.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashWaitsForTheServiceAndOpensTheShareScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Nothing binds or connects until the main looper runs. Idling for two seconds of virtual
        // time also runs any posts delayed up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(SharingInitiator.getInstance().serviceReady());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(QuabeFenMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theEmitSignalItemRebuildsTheService() {
        QuabeFenMainActivity main = Robolectric.buildActivity(QuabeFenMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The count is read after the first bind has run, so the check below sees only the rebuild
        // caused by the menu item. servicesCreated is static and keeps growing across tests in the
        // same JVM, which is why a difference is compared and not a fixed number.
        int created = TestQuabeFenApplication.servicesCreated;

        shadowOf(main).clickMenuItem(R.id.action_emit_signal);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(created + 1, TestQuabeFenApplication.servicesCreated);
        assertTrue(SharingInitiator.getInstance().serviceReady());
    }
}
