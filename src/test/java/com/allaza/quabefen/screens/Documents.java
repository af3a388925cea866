/*
 * Fixture builders for the screen tests. Each call stores a new unit through DataManager with its
 * own new device and files from Screens.file. It then marks the unit's single transfer FINISHED,
 * so the document lists show it.
 */
package com.allaza.quabefen.screens;

import static com.allaza.quabefen.data.DataManagerTest.device;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.remoteinterface.FileInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.TransferUnit;

/** Finished units in the database, as a finished send or receipt leaves them. */
final class Documents {

    private Documents() {
    }

    /**
     * A random UUID is appended to each file's content so files differ between calls even when
     * their names repeat. All the files go in one transfer to one new receiver device.
     */
    static TransferUnit sent(String... names) throws IOException {
        List<TypedFile> files = new ArrayList<>();
        for (String name : names) {
            files.add(Screens.file(name, name + UUID.randomUUID()));
        }
        TransferUnit tu = DataManager.getInstance().insertOutgoingTransferUnit(Collections.singletonList(device("Receiver")), files);
        DataManager.getInstance().updateTransferTransmittableStatus(tu.getTransferList().get(0), Transfer.FILETRANSFER_STATE.FINISHED);
        return tu;
    }

    /** A received unit whose file was unpacked into the download folder. */
    static TransferUnit received(String unitName, String fileName) throws IOException {
        TypedFile file = Screens.file(fileName, "received " + UUID.randomUUID());
        FileInfo info = new FileInfo();
        info.fileName = fileName;
        // The size is taken from the real file and the hash is random, so each call adds a
        // distinct incoming unit.
        info.fileSize = file.length();
        info.fileHash = UUID.randomUUID().toString();
        TransferUnit tu = DataManager.getInstance().insertIncomingTransferUnit(device("Sender").getUuid(), unitName,
                UUID.randomUUID().toString(), new FileInfo[]{info});
        Transfer t = tu.getIncomingTransfer();
        TransferTransmittableStatus tts = t.getTransferTransmittableStatusList().get(0);
        // The status row is pointed at the file on disk, as unpacking would do, and saved before
        // the state changes. Without this, the path opened or deleted in the screen tests would
        // not be this file.
        tts.setAbsolutePath(file.getAbsolutePath());
        tts.update();
        DataManager.getInstance().updateTransferTransmittableStatus(t, Transfer.FILETRANSFER_STATE.FINISHED);
        return tu;
    }
}
