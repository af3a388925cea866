/*
 * Tests the settings screen against the shared DataManager. Setup grants permissions, installs the
 * fake providers and opens the screen. The tests save a device name through the keyboard's done
 * action, choose the spinner's first entry and check which stored units remain, and answer a
 * picture pick to check that the stored profile image chunks hash to the stored checksum.
 */
package com.allaza.quabefen.screens;

import static com.allaza.quabefen.screens.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.allaza.quabefen.activities.SettingsActivity;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.PeerProcess;
import com.allaza.quabefen.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Date;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.TransferUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Activity settings;

    @Before
    public void openSettings() {
        Screens.grantStorageContactsCamera();
        Screens.installContactsAndMediaStore();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
    }

    @Test
    public void aNameSavedOnDoneBecomesTheDeviceName() {
        EditText name = settings.findViewById(R.id.edittxt_username);
        name.setText("Kitchen tablet");
        // The name is expected to be saved by the done action itself, not by the text change.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Kitchen tablet", DataManager.getInstance().getMyDevice().getName());
    }

    @Test
    public void keepingDocumentsADayRemovesOlderUnits() throws IOException {
        TransferUnit old = Documents.sent("old.txt");
        // Three days back, 3 * 24 * 3600 * 1000 = 259,200,000 ms; the L suffix makes the
        // arithmetic long.
        old.setTimestamp(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        old.update();
        TransferUnit fresh = Documents.sent("fresh.txt");

        ((Spinner) settings.findViewById(R.id.spinner_eraseUnits)).setSelection(0);
        // Lets the selection reach the spinner's listener before the units are looked up; position
        // 0 is expected to drop the old unit and keep the one just made.
        idle();

        assertNull(DataManager.getInstance().getTransferUnit(old.getId()));
        assertNotNull(DataManager.getInstance().getTransferUnit(fresh.getId()));
    }

    @Test
    public void aPickedPictureBecomesTheProfilePictureWithItsChecksum() throws Exception {
        // me.jpg is the only picture written, so it is the first file listed in the pictures
        // folder.
        Screens.picture("me.jpg");
        settings.findViewById(R.id.ib_user).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The fake media store maps a URI ending in 1 to the first listed picture, here me.jpg.
        Uri picked = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build();
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Device me = DataManager.getInstance().getMyDevice();
        // Waits until a checksum appears, then joins the chunks in index order.
        assertTrue(PeerProcess.await(() -> me.getProfileImageCheckSum() != null));
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < me.getNumberOfProfileImageChunks(); i++) {
            joined.append(me.getProfileImageChunkAtIndex(i));
        }
        // The SHA-256 of the joined chunks must equal the stored checksum.
        assertEquals(me.getProfileImageCheckSum(), Utils.calcSha256(joined.toString()));
        assertNotNull(me.getLastPictureChange());
    }
}
