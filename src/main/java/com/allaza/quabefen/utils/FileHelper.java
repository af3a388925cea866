package com.allaza.quabefen.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.allaza.quabefen.data.DataManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.Transmittable;

/**
 * Files of the app: names, sizes, hashes, the QuabeFen folder, the zip that carries a transfer and
 * the download folder it is unpacked into.
 */
public class FileHelper {

    private static final String QUABEFEN_DIR = "QuabeFen";
    private static final int THUMBNAIL_SIZE = 256;

    /** Opens the file in the app that handles its type. */
    public static void showFile(Context context, String path) {
        TypedFile file = new TypedFile(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), file.getMimeType());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app for the type, only the file name is shown.
            Toast.makeText(context, file.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    /** 512 gives "512 B", 2048 "2.0 KB", 5 * 1024 * 1024 "5.0 MB". */
    public static String getFileSizeString(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        // Starts at -1 because the loop divides at least once, since size is 1024 or more here.
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** The part after the last dot, "" when there is none. */
    public static String getFileExtension(String fileName) {
        // "a.tar.gz" gives "gz", and ".bashrc" gives "bashrc".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * The name up to the last dot: "a.tar.gz" gives "a.tar". A name without a dot comes back
     * whole.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    public static String getFileNameOfPath(String path) {
        return new File(path).getName();
    }

    /** The path of the file name in the app's own folder on the external storage. */
    public static String combineExtDirWithFilename(String fileName) {
        return new File(getQuabeFenDir(), fileName).getAbsolutePath();
    }

    /**
     * Creates the folder on every call; the result of mkdirs is not checked.
     */
    private static File getQuabeFenDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), QUABEFEN_DIR);
        dir.mkdirs();
        return dir;
    }

    /** The SHA-256 of the file's content, as hex. */
    public static String calculateId(TypedFile file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reads in 8 KB chunks, so a large file is never held whole in memory.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        return Utils.toHex(digest.digest());
    }

    /** The SHA-256 of the text, as hex. */
    public static String calculateId(String text) throws NoSuchAlgorithmException {
        return Utils.calcSha256(text);
    }

    /**
     * Writes the transmittables' files of the transfer into one zip, each entry named
     * "hash.extension" (the receiver finds the transmittable by the hash).
     */
    public static void compressZip(String zipPath, Transfer transfer, List<Transmittable> transmittables) throws IOException {
        DataManager dm = DataManager.getInstance();
        Set<String> written = new HashSet<String>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (Transmittable t : transmittables) {
                // Each hash is written once, because a zip can't hold two entries of the same
                // name.
                if (!written.add(t.getHash())) {
                    continue;
                }
                // The extension comes from the file's stored path for this transfer.
                String path = dm.getTransferTransmittableStatus(transfer, t).getAbsolutePath();
                zip.putNextEntry(new ZipEntry(t.getHash() + "." + getFileExtension(path)));
                try (InputStream in = new FileInputStream(path)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Copies until the end of the input; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static File getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** A received file of that name in the download folder. */
    public static File getDownloadFile(String fileName) {
        return new File(getDownloadDir(), fileName);
    }

    /** The folder a received unit of that name is unpacked into; the caller creates it. */
    public static File createDownloadFolder(String name) {
        return new File(getDownloadDir(), name);
    }

    /**
     * False for a null path or when the delete fails.
     */
    public static boolean removeFile(String path) {
        return path != null && new File(path).delete();
    }

    /** The file path behind a file or media store uri, or null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // A null cursor is allowed here; the cursor is closed either way.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    /**
     * Saves the contact's vCard behind the uri as a .vcf file named after the contact (its FN
     * line), in the QuabeFen folder.
     */
    public static File saveVCardFile(Context context, Uri contactUri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(contactUri);
        if (in == null) {
            throw new IOException("no vCard for " + contactUri);
        }
        ByteArrayOutputStream vCard = new ByteArrayOutputStream();
        try {
            copy(in, vCard);
        } finally {
            in.close();
        }
        String text = new String(vCard.toByteArray(), StandardCharsets.UTF_8);
        String name = contactUri.getLastPathSegment();
        for (String line : text.split("\r?\n")) {
            // A bare "FN:" has no name and is skipped.
            if (line.startsWith("FN:") && line.length() > 3) {
                name = line.substring(3).trim();
                break;
            }
        }
        return saveToQuabeFenDir(text, name, "vcf");
    }

    /** Saves the text as a .txt file named after the current time. */
    public static File saveTxtToQuabeFenDir(String text) throws IOException {
        // One name per second, so two saves within the same second write the same file.
        return saveToQuabeFenDir(text, "text_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()), "txt");
    }

    /**
     * Writes the text as UTF-8 and overwrites a file of the same name.
     */
    public static File saveToQuabeFenDir(String text, String fileName, String extension) throws IOException {
        // Separators become underscores, so "A/B" makes "A_B.vcf" and never a subfolder.
        File file = new File(getQuabeFenDir(), fileName.replace(File.separatorChar, '_') + "." + extension);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Scales the picture down to a thumbnail and writes it as PNG to the destination.
     *
     * @return the thumbnail, or null when the picture can't be read or written
     */
    public static Bitmap saveThumbnailBitmap(File picture, File destination) {
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        // The longer side becomes at most 256 and small pictures are never enlarged: 1024x768
        // gives 256x192.
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // At least 1 pixel per side, since a zero size is rejected: 4000x10 gives 256x1.
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        try (OutputStream out = new FileOutputStream(destination)) {
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return thumbnail;
    }
}
