/*
 * Robolectric tests of DataManager against the app database and the cache directory. The static
 * helpers store devices and write real files, and each test inserts transfer units through
 * DataManager. It then checks the stored transfers, their per-file status rows, the list queries
 * and the files on disk. Because the singleton's data is shared, the assertions test membership
 * and ids rather than totals. device and file are static so the other test classes build their
 * fixtures the same way.
 */
package com.allaza.quabefen.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.allaza.quabefen.QuabeFenApplication;
import com.allaza.quabefen.network.remoteinterface.FileInfo;
import com.allaza.quabefen.utils.FileHelper;
import com.allaza.quabefen.utils.UUIDFactory;
import com.allaza.quabefen.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private final DataManager dm = DataManager.getInstance();

    /**
     * The device gets a random UUID and is read back by that UUID. Callers therefore get the form
     * DataManager's own lookups return, not the unsaved object built here.
     */
    public static Device device(String name) {
        Device d = new Device();
        d.setUuid(UUID.randomUUID().toString());
        d.setName(name);
        DataManager.getInstance().insertOrReplaceDevice(d);
        return DataManager.getInstance().getDevice(d.getUuid());
    }

    /**
     * Writes the content as UTF-8 into a subfolder of the cache directory, creating the folder if
     * needed. Two files with the same name in different subfolders give a duplicate name within
     * one transfer. The same dir and name used twice overwrites the earlier file.
     */
    static TypedFile file(String dir, String name, String content) throws IOException {
        File folder = new File(QuabeFenApplication.getContext().getCacheDir(), dir);
        folder.mkdirs();
        File f = new File(folder, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return new TypedFile(f);
    }

    /**
     * A set, so order is ignored and duplicate names would collapse into one. That is why the
     * tests count transmittables separately.
     */
    private static Set<String> statusNames(Transfer t) {
        Set<String> names = new HashSet<>();
        for (TransferTransmittableStatus tts : t.getTransferTransmittableStatusList()) {
            names.add(tts.getName());
        }
        return names;
    }

    @Test
    public void outgoingUnitHasATransferPerDeviceAndUniqueFileNames() throws IOException {
        Device a = device("A"), b = device("B");
        List<TypedFile> files = Arrays.asList(file("one", "photo.jpg", "first"), file("two", "photo.jpg", "second"),
                file("one", "notes.txt", "text"));

        // Two devices and three files give one Transfer per device, each listing all three files.
        // Within a transfer the second photo.jpg is stored as photo_1.jpg, so names stay unique.
        // getFileInfo still has one entry per file: three, not six.
        TransferUnit tu = dm.insertOutgoingTransferUnit(Arrays.asList(a, b), files);

        assertNotNull(tu.getHash());
        assertTrue(tu.getOutgoing());
        assertEquals(2, tu.getTransferList().size());
        for (Device d : Arrays.asList(a, b)) {
            Transfer t = dm.getTransfer(d, tu);
            assertEquals(3, t.getTransmittables().size());
            assertEquals(new HashSet<>(Arrays.asList("photo.jpg", "photo_1.jpg", "notes.txt")), statusNames(t));
        }
        assertEquals(3, tu.getFileInfo().length);
    }

    @Test
    public void incomingUnitNeedsAKnownDeviceAndGetsADatedNameWhenUnnamed() {
        FileInfo fi = new FileInfo();
        fi.fileName = "song.mp3";
        fi.fileSize = 42;
        fi.fileType = Transmittable.TRANSMITTABLE_TYPE.FILE.getValue();
        fi.fileHash = "hash-" + UUID.randomUUID();

        // A sender UUID that matches no stored device yields null instead of a unit.
        assertNull(dm.insertIncomingTransferUnit(UUID.randomUUID().toString(), "x", "h1", new FileInfo[]{fi}));

        Device sender = device("Sender");
        // An empty unit name is replaced by the creation time, matching the pattern below:
        // two-digit day and month, a four-digit year, then hours and minutes.
        TransferUnit tu = dm.insertIncomingTransferUnit(sender.getUuid(), "", "h-" + UUID.randomUUID(), new FileInfo[]{fi});
        assertFalse(tu.getOutgoing());
        assertTrue(tu.getName().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        Transfer t = tu.getIncomingTransfer();
        assertEquals(sender, t.getDevice());
        assertEquals(Transfer.FILETRANSFER_STATE.REQUESTED.getValue(), (int) t.getStatus());
        assertEquals(Collections.singleton("song.mp3"), statusNames(t));
        // The new incoming transfer is still REQUESTED, and that is what puts it among the pending
        // incoming transfers.
        assertTrue(dm.getPendingIncomingTransfers().contains(t));
    }

    @Test
    public void queriesListUnitsByDirectionAndState() throws IOException {
        Device d = device("Q");
        TransferUnit sent = dm.insertOutgoingTransferUnit(Collections.singletonList(d), Collections.singletonList(file("q", "s.txt", "s")));
        TransferUnit asked = dm.insertOutgoingTransferUnit(Collections.singletonList(d), Collections.singletonList(file("q", "a.txt", "a")));
        Transfer sentTransfer = sent.getTransferList().get(0);
        dm.updateTransferTransmittableStatus(sentTransfer, Transfer.FILETRANSFER_STATE.FINISHED);
        // sent is FINISHED and asked stays REQUESTED. The queries below must therefore list sent
        // as sent and finished but not as received, and keep only asked among the currently
        // outgoing transfers.
        dm.updateTransferTransmittableStatus(asked.getTransferList().get(0), Transfer.FILETRANSFER_STATE.REQUESTED);

        assertTrue(dm.getSentTransferUnits().contains(sent));
        assertFalse(dm.getSentTransferUnits().contains(asked));
        assertFalse(dm.getReceivedTransferUnits().contains(sent));
        assertTrue(dm.getFinishedTransferUnits().contains(sent));
        // The single most recent unit is expected to be sent, although asked was inserted after
        // it.
        assertEquals(sent, dm.getRecentTransferUnits(1).get(0));
        assertTrue(dm.getCurrentlyOutgoingTransfers().contains(asked.getTransferList().get(0)));
        assertFalse(dm.getCurrentlyOutgoingTransfers().contains(sentTransfer));
    }

    @Test
    public void oldUnitsAndDeletedFilesLeaveTheDatabaseAndTheDisk() throws IOException {
        Device d = device("R");
        TypedFile oldFile = file("r", "old.txt", "old");
        TransferUnit old = dm.insertOutgoingTransferUnit(Collections.singletonList(d), Collections.singletonList(oldFile));
        // The timestamp is moved back three days: 3 * 24 * 3600 * 1000L = 259,200,000 ms.
        old.setTimestamp(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        // Persists the backdated timestamp; otherwise the stored row would keep its creation time.
        old.update();
        TransferUnit fresh = dm.insertOutgoingTransferUnit(Collections.singletonList(d), Collections.singletonList(file("r", "new.txt", "new")));

        // The seven-day cutoff keeps the three-day-old unit. The one-day cutoff then removes it
        // together with its file on disk, while the fresh unit stays.
        dm.removeTransferUnitsOlderThan(new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L));
        assertNotNull(dm.getTransferUnit(old.getId()));
        dm.removeTransferUnitsOlderThan(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));

        assertNull(dm.getTransferUnit(old.getId()));
        assertFalse(oldFile.exists());
        assertNotNull(dm.getTransferUnit(fresh.getId()));

        Transfer t = fresh.getTransferList().get(0);
        TransferTransmittableStatus tts = t.getTransferTransmittableStatusList().get(0);
        // Deleting every file of the only transfer removes the file, the transfer and the now
        // empty unit. The call gets a copy of the transfer's status list.
        dm.deleteTransferTransmittables(new ArrayList<>(t.getTransferTransmittableStatusList()));
        assertFalse(new File(tts.getAbsolutePath()).exists());
        assertNull(dm.getTransferUnit(fresh.getId()));
        assertNull(dm.getTransfer(t.getId()));
    }

    @Test
    public void acceptedFilesTravelAsZipAndComeBackUnderTheirNames() throws IOException {
        Device receiver = device("Z");
        List<TypedFile> files = Arrays.asList(file("z1", "a.txt", "alpha"), file("z2", "a.txt", "beta"),
                file("z1", "skip.txt", "declined"));
        TransferUnit tu = dm.insertOutgoingTransferUnit(Collections.singletonList(receiver), files);
        Transfer t = tu.getTransferList().get(0);
        // The transfer is set to REQUESTED first, the state from which it is then accepted or
        // declined.
        dm.updateTransferTransmittableStatus(t, Transfer.FILETRANSFER_STATE.REQUESTED);
        List<Transmittable> accepted = new ArrayList<>();
        for (Transmittable tr : t.getTransmittables()) {
            // Picks the declined file by size. "declined" is 8 bytes, while "alpha" and "beta" are
            // 5 and 4, so only skip.txt is left out.
            if (tr.getFilesize() != "declined".length()) {
                accepted.add(tr);
            }
        }
        // Listed files become ACCEPTED and the rest DECLINED, which leaves exactly one declined
        // file.
        dm.setTransferStateAcceptedDeclined(t, accepted);
        assertEquals(1, t.getTransmittablesWithStatus(Transfer.FILETRANSFER_STATE.DECLINED).size());

        t.createInternalZip();
        File blocked = new File(t.getZipPath(), "in the way");
        blocked.mkdirs();
        // A folder placed inside the zip path makes getZipForOffering return null. Deleting that
        // folder and then the zip path itself lets the next call build the zip.
        assertNull(t.getZipForOffering());
        blocked.delete();
        blocked.getParentFile().delete();
        File zip = t.getZipForOffering();
        // The zip is copied to the download location under its own name, since extractZip takes
        // only a name. The test then expects that downloaded copy to be gone after extracting.
        File download = FileHelper.getDownloadFile(zip.getName());
        download.getParentFile().mkdirs();
        Files.copy(zip.toPath(), download.toPath());

        // Both a.txt files land in the folder named after the unit, the second one as a_1.txt. The
        // declined skip.txt is not among them.
        assertTrue(t.extractZip(zip.getName()));
        File folder = FileHelper.createDownloadFolder(tu.getName());
        Set<String> contents = new HashSet<>();
        for (File f : folder.listFiles()) {
            contents.add(f.getName() + "=" + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        assertEquals(new HashSet<>(Arrays.asList("a.txt=alpha", "a_1.txt=beta")), contents);
        assertFalse(download.exists());
        Set<String> paths = new HashSet<>();
        for (TransferTransmittableStatus tts : t.getTransferTransmittableStatusList()) {
            // refresh reloads each status row from the database, so the paths stored by extractZip
            // are seen.
            tts.refresh();
            paths.add(tts.getAbsolutePath());
        }
        assertTrue(paths.containsAll(Arrays.asList(new File(folder, "a.txt").getAbsolutePath(), new File(folder, "a_1.txt").getAbsolutePath())));
    }

    @Test
    public void profileImageChunksJoinToTheChecksumAndSaveOnAnotherDevice() throws IOException {
        Device me = dm.getMyDevice();
        // A solid 300x200 picture compressed as PNG becomes this device's profile image.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(me.getProfileImageFile())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Called after the file is written, so the chunks and the checksum describe the new
        // picture.
        me.encodeProfileImageUpdateChecksum();

        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < me.getNumberOfProfileImageChunks(); i++) {
            joined.append(me.getProfileImageChunkAtIndex(i));
        }
        // The chunks, joined in index order, must hash with SHA-256 to the stored checksum.
        assertEquals(me.getProfileImageCheckSum(), Utils.calcSha256(joined.toString()));

        Device peer = device("Peer");
        // A peer saving the joined string must write back a file with exactly the same bytes.
        peer.saveProfileImage(joined.toString());
        assertArrayEquals(Files.readAllBytes(me.getProfileImageFile().toPath()), Files.readAllBytes(peer.getProfileImageFile().toPath()));
    }

    @Test
    public void ownUuidStaysAcrossRestartsAndDiffersOnAnotherInstall() {
        Context context = QuabeFenApplication.getContext();
        UUID first = new UUIDFactory(context).getDeviceUuid();
        // A second factory on the same context stands for a restart and must return the stored
        // UUID.
        assertEquals(first, new UUIDFactory(context).getDeviceUuid());

        // Clearing the device_id preferences stands for a fresh install, so a new UUID is
        // generated.
        context.getSharedPreferences("device_id", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotEquals(first, new UUIDFactory(context).getDeviceUuid());
    }
}
