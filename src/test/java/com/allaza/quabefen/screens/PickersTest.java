/*
 * Robolectric tests of three pickers (file browser, gallery and contact picker) and of how
 * TypedFile assigns a type and MIME type from a file's extension. Each picker is started with an
 * intent that carries its initial selection. Rows are tapped by name through tapRow, and select
 * presses the menu's select item, checks for RESULT_OK and returns the result intent. Setup grants
 * permissions and installs the fake contacts and media store providers from Screens, so the
 * pickers have something to list.
 */
package com.allaza.quabefen.screens;

import static com.allaza.quabefen.screens.Screens.file;
import static com.allaza.quabefen.screens.Screens.idle;
import static com.allaza.quabefen.screens.Screens.picture;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quabefen.allaza.at.contactpicker.ContactPickerActivity;
import quabefen.allaza.at.filebrowser.FILE_TYPE;
import quabefen.allaza.at.filebrowser.FileBrowserActivity;
import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.gallery.GalleryActivity;
import quabefen.allaza.at.quabefen.R;

/** The file browser, the gallery and the contact picker return what is ticked. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Before
    public void otherApps() {
        Screens.grantStorageContactsCamera();
        Screens.installContactsAndMediaStore();
    }

    /**
     * Taps the first row whose item, turned into a string, ends with the name, so "beach.jpg" also
     * matches a full path. With no match it fails and lists every item, which shows what was on
     * screen.
     */
    private static void tapRow(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).endsWith(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        throw new AssertionError(name + " not listed in " + items);
    }

    private static Intent select(Activity picker) {
        shadowOf(picker).clickMenuItem(R.id.menu_select);
        // The result code is checked before the intent is returned, so a cancelled or missing
        // result fails here rather than later.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theFileBrowserReturnsTheTickedFiles() throws IOException {
        // The Documents folder is tapped by name first; idle lets its listing load before
        // letter.txt is tapped in the same list view.
        File folder = file("letter.txt", "dear").getParentFile();
        file("invoice.txt", "42");
        // The browser starts with an empty selection.
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class, new Intent().putExtra("FILES", new ArrayList<File>())).setup().get();
        AbsListView list = browser.findViewById(android.R.id.list);
        tapRow(list, folder.getName());
        idle();
        tapRow(list, "letter.txt");

        List<TypedFile> files = (List<TypedFile>) select(browser).getSerializableExtra("FILES");
        // invoice.txt sits in the same folder but is never tapped, so exactly one file comes back.
        assertEquals(1, files.size());
        assertEquals("letter.txt", files.get(0).getName());
    }

    @Test
    public void filesAreTypedByTheirExtension() {
        TypedFile clip = new TypedFile("/clips/holiday.3gp");
        // A .3gp file is typed as video with MIME type video/3gp; a .ppt file gets the PowerPoint
        // MIME type.
        assertEquals(FILE_TYPE.VIDEO, clip.getFileType().getValue());
        assertEquals("video/3gp", clip.getMimeType());
        assertEquals("application/vnd.ms-powerpoint", new TypedFile("/talks/plan.ppt").getMimeType());
    }

    @Test
    public void theGalleryTogglesPicturesAndReturnsTheTickedPaths() throws IOException {
        String beach = picture("beach.jpg").getAbsolutePath();
        String city = picture("city.jpg").getAbsolutePath();
        // beach.jpg is handed in as already selected.
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent()
                .putStringArrayListExtra(GalleryActivity.SELECTED_IMAGES, new ArrayList<>(Collections.singletonList(beach)))).setup().get();
        // The gallery's list has no id, so it is taken as the first child of the content frame.
        ListView list = (ListView) ((android.view.ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        // Tapping the preselected beach unticks it and tapping city ticks it, so only city's path
        // is returned.
        tapRow(list, "beach.jpg");
        tapRow(list, "city.jpg");

        assertEquals(Collections.singletonList(city), select(gallery).getStringArrayListExtra(GalleryActivity.SELECTED_IMAGES));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theContactPickerTogglesContactsAndReturnsTheirVCards() {
        Activity picker = Robolectric.buildActivity(ContactPickerActivity.class, new Intent()
                .putExtra(ContactPickerActivity.SELECTED_CONTACTS, new ArrayList<Uri>())).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        // The fake contacts provider returns a single row, so position 0 is Ada Lovelace; ticking
        // her returns the vCard URI built from her lookup key.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertEquals(Collections.singletonList(Screens.CONTACT_VCARD),
                (List<Uri>) select(picker).getSerializableExtra(ContactPickerActivity.SELECTED_CONTACTS));
        // The picker runs under the application's own package name.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), picker.getPackageName());
    }
}
