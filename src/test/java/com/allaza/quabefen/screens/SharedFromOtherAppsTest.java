/*
 * Robolectric tests that launch the main activity with the share intents other apps send (plain
 * text, one or several JPEG pictures, a contact as vCard) and check where each lands. Shared text
 * must appear in the text dialog's edit field. Shared files must appear, by name and in order, in
 * the "FILES" list that the share button passes to the next activity. Each test gets a fresh
 * activity, built by open(), and the @Before method runs two Screens helpers first.
 */
package com.allaza.quabefen.screens;

import static com.allaza.quabefen.screens.Screens.idle;
import static com.allaza.quabefen.screens.Screens.picture;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.allaza.quabefen.activities.QuabeFenMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.quabefen.R;

@RunWith(RobolectricTestRunner.class)
public class SharedFromOtherAppsTest {

    @Before
    public void otherApps() {
        Screens.grantStorageContactsCamera();
        Screens.installContactsAndMediaStore();
    }

    /**
     * Passes the intent as the launch intent, runs the activity through Robolectric's setup()
     * (create, start, resume, visible), then calls idle() so that work posted while handling the
     * intent is done before a test asserts.
     */
    private QuabeFenMainActivity open(Intent intent) {
        QuabeFenMainActivity main = Robolectric.buildActivity(QuabeFenMainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    @SuppressWarnings("unchecked")
    private static List<String> selection(QuabeFenMainActivity main) {
        // Clicks the share circle and reads the "FILES" extra of the activity that click started,
        // keeping only the file names in list order. If the click starts nothing,
        // getNextStartedActivity() gives null and this throws.
        main.findViewById(R.id.share_inner_circle).performClick();
        List<String> names = new ArrayList<>();
        for (TypedFile f : (List<TypedFile>) shadowOf(main).getNextStartedActivity().getSerializableExtra("FILES")) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void sharedTextOpensTheTextDialogWithTheText() {
        QuabeFenMainActivity main = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from the browser"));
        // Takes the first child fragment of the fragment in content_share as the text dialog, so
        // this expects the shared text to have opened exactly that dialog there first.
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentById(R.id.content_share)
                .getChildFragmentManager().getFragments().get(0);
        assertEquals("from the browser", ((EditText) dialog.getDialog().findViewById(R.id.edit_text)).getText().toString());
    }

    @Test
    public void sharedPicturesJoinTheSelection() throws IOException {
        Uri one = Uri.fromFile(picture("one.jpg"));
        Uri two = Uri.fromFile(picture("two.jpg"));
        // Each call to open() builds a new activity. So the second assertion shows that
        // ACTION_SEND_MULTIPLE with both URIs yields both names in the order given. It does not
        // show that names accumulate across launches.
        assertEquals(Arrays.asList("one.jpg"), selection(open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, one))));
        assertEquals(Arrays.asList("one.jpg", "two.jpg"), selection(open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(one, two))))));
    }

    @Test
    public void aSharedContactJoinsTheSelectionAsVCard() {
        // The contact arrives once as the intent's data and once as EXTRA_STREAM. Both must give
        // the same single entry, a .vcf named after the contact.
        assertEquals(Arrays.asList("Ada Lovelace.vcf"),
                selection(open(new Intent(Intent.ACTION_SEND).setDataAndType(Screens.CONTACT_VCARD, "text/vcard"))));
        assertEquals(Arrays.asList("Ada Lovelace.vcf"),
                selection(open(new Intent(Intent.ACTION_SEND).setType("text/vcard").putExtra(Intent.EXTRA_STREAM, Screens.CONTACT_VCARD))));
    }
}
