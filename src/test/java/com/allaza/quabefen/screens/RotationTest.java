/*
 * Checks that three screens, rebuilt by recreate as on rotation, still route events to what they
 * hold. A granted permission in settings starts a pick intent, a granted permission on the receive
 * screen leaves its list disabled, and a back press in the file browser changes its title. STORAGE
 * and GRANTED are the parallel permission and result arrays passed to onRequestPermissionsResult.
 */
package com.allaza.quabefen.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.allaza.quabefen.activities.ReceiveTransmissionActivity;
import com.allaza.quabefen.activities.SettingsActivity;
import com.allaza.quabefen.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;

import quabefen.allaza.at.filebrowser.FileBrowserActivity;
import quabefen.allaza.at.quabefen.R;

/** A screen made again after rotating still reaches its fragment. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Same length and order as STORAGE, so the one permission reads as granted.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    @Before
    public void permissions() {
        Screens.grantStorageContactsCamera();
    }

    @Test
    public void aPermissionGrantedOrBackPressedAfterRotatingReachesTheScreen() throws IOException {
        // recreate destroys the activity and builds it again, as a rotation does, before the
        // permission result is delivered.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        settings.onRequestPermissionsResult(Constants.READ_IMAGE_REQUEST, STORAGE, GRANTED);
        // Granting the image read request is expected to start ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, shadowOf(settings).getNextStartedActivity().getAction());

        // The receive screen is given an incoming transfer for a single file.
        Intent incoming = new Intent().putExtra("TRANSFER", Documents.received("gift", "gift.txt").getIncomingTransfer());
        Activity receive = Robolectric.buildActivity(ReceiveTransmissionActivity.class, incoming).setup().recreate().get();
        receive.onRequestPermissionsResult(Constants.WRITE_EXTERNAL_STORAGE_REQUEST, STORAGE, GRANTED);
        assertFalse(receive.findViewById(R.id.listview).isEnabled());

        // The storage root is created so the browser has a folder to open.
        Environment.getExternalStorageDirectory().mkdirs();
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class, new Intent()
                .putExtra("FILES", new ArrayList<>())).setup().recreate().get();
        CharSequence root = browser.getActionBar().getTitle();
        // Back is expected to change the title from the one shown when the browser opened.
        browser.onBackPressed();
        assertNotEquals(root, browser.getActionBar().getTitle());
    }
}
