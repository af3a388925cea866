/*
 * Helpers shared by the screen tests. They grant runtime permissions, run the main looper, write
 * text files and JPEG pictures to shared storage, and drive a list's multi-choice action mode.
 * They also register two read-only fake content providers, one for contacts and one for the media
 * store. The media store provider lists whatever picture has written, so pictures must be written
 * before a screen queries it. CONTACT_LOOKUP ties the contact row's lookup key to the vCard URI
 * that the tests expect back.
 */
package com.allaza.quabefen.screens;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.AbsListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import quabefen.allaza.at.filebrowser.TypedFile;

/** What the screen tests share: the device's other apps (contacts, pictures) and small steps. */
final class Screens {

    /**
     * Lookup key of the one fake contact, also appended to the vCard URI below.
     */
    static final String CONTACT_LOOKUP = "ada";
    static final Uri CONTACT_VCARD = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, CONTACT_LOOKUP);

    private Screens() {
    }

    static void idle() {
        // Advances the looper's clock by two seconds and runs the tasks due by then, so delayed
        // posts run as well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void grantStorageContactsCamera() {
        // Granted on the application, so every activity built afterwards sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
    }

    /** A file in a folder of the shared storage, where the file browser starts. */
    static TypedFile file(String name, String content) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        // The mkdirs result is ignored, so a folder that already exists is fine on repeated calls.
        dir.mkdirs();
        File f = new File(dir, name);
        // Files.write creates or truncates the file, so writing the same name twice keeps only the
        // last content.
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return new TypedFile(f);
    }

    static TypedFile picture(String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File f = new File(dir, name);
        // A 40 by 30 bitmap filled with one colour and compressed to JPEG at quality 90 gives a
        // real image file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC3322);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new TypedFile(f);
    }

    /** Checks a row of a list in multi-choice mode, which opens its action mode, and picks a menu item. */
    static void checkAndPick(AbsListView list, int position, int itemId) {
        list.setItemChecked(position, true);
        pick(list, itemId);
    }

    /** Picks an item of the list's open action mode. */
    static void pick(AbsListView list, int itemId) {
        // Reads two private AbsListView fields by name, the open action mode and the multi-choice
        // callback, so this depends on the platform's field names.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        // RoboMenuItem carries only the id, so the callback receives a menu item with that id.
        callback.onActionItemClicked(mode, new RoboMenuItem(itemId));
    }

    static void installContactsAndMediaStore() {
        // The providers are registered under the platform authorities, so the app's resolver calls
        // reach them.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The device's contacts app: one contact, Ada Lovelace, and her vCard. */
    public static class ContactsProvider extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns this same single row whatever the URI, projection or selection:
            // id 1, the name, no photo and the lookup key.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.LOOKUP_KEY});
            cursor.addRow(new Object[]{1L, "Ada Lovelace", null, CONTACT_LOOKUP});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each open writes a new temporary file holding a minimal vCard 3.0 and returns it
                // read-only; an IOException is rethrown as FileNotFoundException, the only checked
                // exception openFile may throw.
                File vcard = File.createTempFile("contact", ".vcf");
                Files.write(vcard.toPath(), "BEGIN:VCARD\nVERSION:3.0\nFN:Ada Lovelace\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(vcard, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
    }

    /** The media store: lists the pictures of the shared pictures folder with their paths. */
    public static class MediaStoreProvider extends ReadOnlyProvider {
        /** Scanning a new file (as for a camera's output) gives it a media uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever the method or arguments, the bundle holds an images URI ending in 0 under
            // EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("0").build());
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // With no projection, the columns are _ID and DATA.
            String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            // listFiles gives null when the folder is missing; the loop guard turns that into an
            // empty cursor.
            File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
            for (int i = 0; pictures != null && i < pictures.length; i++) {
                // Rows are produced only without a selection. A URI ending in "media" lists every
                // picture, and one ending in n returns only the nth file from listFiles, so
                // .../media/1 gives the first picture.
                if (selection == null && (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(i + 1)))) {
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    for (String column : columns) {
                        // DATA gets the absolute path and every other column gets the 1-based
                        // index i + 1; the cast lets the ternary mix a String with an Integer.
                        row.add(column.equals(MediaStore.Images.Media.DATA) ? pictures[i].getAbsolutePath() : (Object) (i + 1));
                    }
                }
            }
            return cursor;
        }
    }

    /**
     * Base that answers only queries: onCreate reports success, getType and insert give null, and
     * delete and update report zero rows.
     */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
