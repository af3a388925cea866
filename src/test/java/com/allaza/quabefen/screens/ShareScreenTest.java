/*
 * Tests the main activity's share screen. Five round buttons in a circular view, taken by child
 * index 0 to 4, start the contact picker, the gallery, the camera, a text dialog and the file
 * browser. tap clicks a button and returns the intent it started, and answer delivers an OK result
 * for that intent and runs the looper. selection clicks the inner circle and returns the file
 * names in the intent for the selected files screen. Setup clears the file provider's static
 * cache, grants permissions, installs the fake providers and builds the activity.
 */
package com.allaza.quabefen.screens;

import static com.allaza.quabefen.screens.Screens.checkAndPick;
import static com.allaza.quabefen.screens.Screens.file;
import static com.allaza.quabefen.screens.Screens.idle;
import static com.allaza.quabefen.screens.Screens.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.allaza.quabefen.activities.QuabeFenMainActivity;
import com.allaza.quabefen.activities.SelectedFilesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import quabefen.allaza.at.contactpicker.ContactPickerActivity;
import quabefen.allaza.at.filebrowser.FileBrowserActivity;
import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.gallery.GalleryActivity;
import quabefen.allaza.at.quabefen.R;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

    /**
     * Built fresh in setup for each test.
     */
    private QuabeFenMainActivity main;

    @Before
    public void openShareScreen() {
        // the file provider caches its folders across tests, each of which has its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Screens.grantStorageContactsCamera();
        Screens.installContactsAndMediaStore();
        main = Robolectric.buildActivity(QuabeFenMainActivity.class).setup().get();
        idle();
    }

    private View roundButton(int index) {
        // Child order, as the first test asserts: 0 contacts, 1 gallery, 2 camera, 3 text dialog,
        // 4 file browser.
        return ((ViewGroup) main.findViewById(R.id.circular_view)).getChildAt(index);
    }

    private Intent tap(int index) {
        roundButton(index).performClick();
        // Gives null when the button starts no activity, as the text-dialog button does.
        return shadowOf(main).getNextStartedActivity();
    }

    private void answer(Intent request, Intent result) {
        // The result is matched to the request passed in, so that must be the intent tap returned.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    @SuppressWarnings("unchecked")
    private List<String> selection() {
        // Every call starts another activity and consumes one started intent.
        main.findViewById(R.id.share_inner_circle).performClick();
        Intent selected = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectedFilesActivity.class.getName(), selected.getComponent().getClassName());
        List<String> names = new ArrayList<>();
        for (TypedFile f : (List<TypedFile>) selected.getSerializableExtra("FILES")) {
            names.add(f.getName());
        }
        return names;
    }

    private DialogFragment textDialog() {
        Fragment picker = main.getFragmentManager().findFragmentById(R.id.content_share);
        // The dialog is taken as the first child fragment of the fragment shown in content_share.
        return (DialogFragment) picker.getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void theFiveRoundButtonsOpenTheirPickers() {
        assertEquals(5, ((ViewGroup) main.findViewById(R.id.circular_view)).getChildCount());
        assertEquals(ContactPickerActivity.class.getName(), tap(0).getComponent().getClassName());
        assertEquals(GalleryActivity.class.getName(), tap(1).getComponent().getClassName());
        Intent camera = tap(2);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the photo through the app's file provider
        assertEquals(main.getPackageName() + ".fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        roundButton(3).performClick();
        idle();
        assertTrue(textDialog().getDialog().isShowing());
        assertEquals(FileBrowserActivity.class.getName(), tap(4).getComponent().getClassName());
    }

    @Test
    public void rotatingKeepsTheFiveRoundButtons() {
        QuabeFenMainActivity rotated = Robolectric.buildActivity(QuabeFenMainActivity.class).setup().recreate().get();
        idle();
        assertEquals(5, ((ViewGroup) rotated.findViewById(R.id.circular_view)).getChildCount());
    }

    @Test
    public void pickedFilesPicturesContactsAndPhotosJoinTheSelectionAndThePreview() throws IOException {
        // Answers in this order put the camera's photo fourth. The contact's vCard URI is expected
        // to become a file named after the fake contact, "Ada Lovelace.vcf".
        answer(tap(4), new Intent().putExtra("FILES", new ArrayList<>(Collections.singletonList(file("report.pdf", "pdf")))));
        answer(tap(1), new Intent().putStringArrayListExtra(GalleryActivity.SELECTED_IMAGES,
                new ArrayList<>(Collections.singletonList(picture("beach.jpg").getAbsolutePath()))));
        answer(tap(0), new Intent().putExtra(ContactPickerActivity.SELECTED_CONTACTS,
                new ArrayList<>(Collections.singletonList(Screens.CONTACT_VCARD))));
        // The camera is answered with an empty intent; the photo is still expected to join the
        // selection.
        answer(tap(2), new Intent());

        List<String> names = selection();
        assertEquals(4, names.size());
        assertTrue(names.containsAll(Arrays.asList("report.pdf", "beach.jpg", "Ada Lovelace.vcf")));
        // The photo's name starts with image_ and ends with .JPEG.
        assertTrue(names.get(3).startsWith("image_") && names.get(3).endsWith(".JPEG"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.file_icons_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_selection_container).getVisibility());
        // With four files selected, the preview shows its three icons.
        for (int id : new int[]{R.id.file_icon_1, R.id.file_icon_2, R.id.file_icon_3}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void theTextDialogSavesATextFileButAlertsOnEmptyText() throws IOException {
        roundButton(3).performClick();
        idle();
        View dialog = textDialog().getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.share_text_btn).performClick();
        // Sharing empty text shows the alert and adds nothing to the selection.
        assertEquals(main.getString(R.string.alert_enter_share_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(selection().isEmpty());

        ((EditText) dialog.findViewById(R.id.edit_text)).setText("meet at noon");
        ((EditText) dialog.findViewById(R.id.edit_filename)).setText("plan");
        dialog.findViewById(R.id.share_text_btn).performClick();
        idle();
        // The typed name plan becomes plan.txt.
        assertEquals(Collections.singletonList("plan.txt"), selection());
    }

    @Test
    public void theSelectedFilesScreenRemovesCheckedFiles() throws IOException {
        ArrayList<TypedFile> files = new ArrayList<>(Arrays.asList(file("a.txt", "a"), file("b.txt", "b"), file("c.txt", "c")));
        ActivityController<SelectedFilesActivity> controller = Robolectric.buildActivity(SelectedFilesActivity.class,
                new Intent(main, SelectedFilesActivity.class).putExtra("FILES", files)).setup();

        // Checks row 1, b.txt, and picks delete from the action mode, leaving a.txt and c.txt.
        checkAndPick((ListView) controller.get().findViewById(R.id.listview), 1, R.id.menu_delete);

        assertLeft(controller.get(), "a.txt", "c.txt");
        // the removal holds after rotating too
        assertLeft(controller.recreate().get(), "a.txt", "c.txt");
    }

    @SuppressWarnings("unchecked")
    private static void assertLeft(Activity selected, String... names) {
        TreeSet<String> left = new TreeSet<>();
        for (TypedFile f : (List<TypedFile>) shadowOf(selected).getResultIntent().getSerializableExtra("FILES")) {
            left.add(f.getName());
        }
        assertEquals(new TreeSet<>(Arrays.asList(names)), left);
        assertEquals(Activity.RESULT_OK, shadowOf(selected).getResultCode());
        assertEquals(names.length, ((ListView) selected.findViewById(R.id.listview)).getAdapter().getCount());
    }
}
