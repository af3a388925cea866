package quabefen.allaza.at.quabefen.db;

import android.util.Log;

import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.utils.FileHelper;

import de.greenrobot.dao.DaoException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * Entity mapped to table TRANSFER.
 */
public class Transfer implements Serializable {

    private Long id;
    /** Not-null value. */
    private Date timestamp;
    private Integer status;
    private long deviceID;
    private long transferUnitID;

    /** Don't forget to add it to codegeneration of the greenDAO loader  */
    public static enum FILETRANSFER_STATE {
        REQUESTED(0),
        ACCEPTED(1),
        DECLINED(2),
        SENDING(3),
        FINISHED(4),
        FAILED(5),
        CANCELED(6);

        /**
         * The int passed in is the value stored in the status column, so reordering or renumbering
         * constants changes what existing rows mean.
         */
        FILETRANSFER_STATE(int fileType) {
            this.fileType = fileType;
        }

        private final int fileType;

        public int getValue() {
            return fileType;
        }
    }

    private Long device__resolvedKey;

    public void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    private Long transferUnit__resolvedKey;

    private long bytesTransferred;
    private long totalBytes;
    private String internalZipFile;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TransferDao myDao;

    private Device device;
    private TransferUnit transferUnit;
    private List<TransferTransmittableStatus> transferTransmittableStatusList;

    public Transfer() {
    }

    public Transfer(Long id) {
        this.id = id;
    }

    public Transfer(Long id, Date timestamp, Integer status, long deviceID, long transferUnitID) {
        this.id = id;
        this.timestamp = timestamp;
        this.status = status;
        this.deviceID = deviceID;
        this.transferUnitID = transferUnitID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getTransferDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public Date getTimestamp() {
        return timestamp;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public long getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(long deviceID) {
        this.deviceID = deviceID;
    }

    public long getTransferUnitID() {
        return transferUnitID;
    }

    public void setTransferUnitID(long transferUnitID) {
        this.transferUnitID = transferUnitID;
    }

    /** To-one relationship, resolved on first access. */
    public Device getDevice() {
        long __key = this.deviceID;
        // The cached device is reused only while deviceID still equals the key it was loaded with;
        // changing deviceID forces a reload on the next call.
        if (device__resolvedKey == null || !device__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DeviceDao targetDao = daoSession.getDeviceDao();
            // The load runs outside the lock; only the two field writes are synchronized, so
            // concurrent callers may each load but leave a consistent pair.
            Device deviceNew = targetDao.load(__key);
            synchronized (this) {
                device = deviceNew;
            	device__resolvedKey = __key;
            }
        }
        return device;
    }

    public void setDevice(Device device) {
        if (device == null) {
            throw new DaoException("To-one property 'deviceID' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.device = device;
            // A device without an id fails here when the null Long is unboxed into the primitive
            // deviceID, so the device must be saved first.
            deviceID = device.getId();
            device__resolvedKey = deviceID;
        }
    }

    /** To-one relationship, resolved on first access. */
    public TransferUnit getTransferUnit() {
        long __key = this.transferUnitID;
        if (transferUnit__resolvedKey == null || !transferUnit__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TransferUnitDao targetDao = daoSession.getTransferUnitDao();
            TransferUnit transferUnitNew = targetDao.load(__key);
            synchronized (this) {
                transferUnit = transferUnitNew;
            	transferUnit__resolvedKey = __key;
            }
        }
        return transferUnit;
    }

    public void setTransferUnit(TransferUnit transferUnit) {
        if (transferUnit == null) {
            throw new DaoException("To-one property 'transferUnitID' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.transferUnit = transferUnit;
            // The unit must already have an id, because unboxing a null id into transferUnitID
            // throws.
            transferUnitID = transferUnit.getId();
            transferUnit__resolvedKey = transferUnitID;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<TransferTransmittableStatus> getTransferTransmittableStatusList() {
        if (transferTransmittableStatusList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TransferTransmittableStatusDao targetDao = daoSession.getTransferTransmittableStatusDao();
            // The query runs without the lock, and the list is kept only if no other thread stored
            // one first, so the first result that lands wins.
            List<TransferTransmittableStatus> transferTransmittableStatusListNew = targetDao._queryTransfer_TransferTransmittableStatusList(id);
            synchronized (this) {
                if(transferTransmittableStatusList == null) {
                    transferTransmittableStatusList = transferTransmittableStatusListNew;
                }
            }
        }
        return transferTransmittableStatusList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTransferTransmittableStatusList() {
        transferTransmittableStatusList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.refresh(this);
    }

    /**
     * Connect the Transfer with its transmittables and files as well as set the transfer-status and update database
     * If 2 or more transmittables have the same name, the file-name will be modified
     * e.g. filename.jpg - filename_1.jpg - filename_2.jpg...
     *
     * @param transmittables all connected transmittables to the transfer
     * @param files all files which are recognized by the transmittables
     * @param status to set
     */
    public void setTransmittables(List<Transmittable> transmittables, List<TypedFile> files, FILETRANSFER_STATE status) {
        DataManager dm = DataManager.getInstance();

        Long transferId = getId();
        // A Transfer with no id is inserted first, since each status row built below copies this
        // id through setTransfer.
        if (transferId == null) {
            dm.insertTransfer(this);
            update();
            refresh();
        }

        Set<String> fileNames = new HashSet<>();

        // Both lists are read by the same index, so files must be at least as long as
        // transmittables; a null transmittable skips its file.
        for (int i = 0; i < transmittables.size(); i++) {
            Transmittable t = transmittables.get(i);
            File f = files.get(i);
            if (t != null) {
                TransferTransmittableStatus tts = insertNewTransferToTransmittable();

                Long transmID = t.getId();
                // An unsaved transmittable is inserted here so that setTransmittable below can
                // copy its id.
                if (transmID == null) {
                    dm.insertTransmittable(t);
                    t.update();
                    t.refresh();
                }

                String fileName = f.getName();
                tts.setTransfer(this);

                // Names are made unique only within this call: a second photo.jpg becomes
                // photo_1.jpg and a third photo_2.jpg.
                if (fileNames.contains(fileName)) {
                    fileName = getNextFileName(fileName, fileNames);
                }
                fileNames.add(fileName);
                tts.setName(fileName);

                tts.setAbsolutePath(f.getAbsolutePath());
                if (status != null) {
                    tts.setStatus(status.getValue());
                }
                tts.setTransmittable(t);
                tts.update();
                tts.refresh();
                // The transmittable's cached list would miss the new status row, so it is reset
                // before the transmittable is saved.
                t.resetTransferTransmittableStatusList();
                t.update();
                t.refresh();
            }
        }

        // The cached list is dropped so the next read sees the rows added above.
        resetTransferTransmittableStatusList();
        // A null status leaves the transfer state and each row's state as they were.
        if (status != null) {
            setStatus(status.getValue());
        }
        update();
        refresh();
    }

    /** Generates a filename by adding a number if file-name already exists.
     * e.g. filename_2.jpg
     */
    private String getNextFileName(String fileName, Set<String> fileNamesSet) {
        int i = 1;
        String newFilenameWithoutExtension = FileHelper.getFileNameWithoutExtension(fileName);
        String newFileExtension = FileHelper.getFileExtension(fileName);
        String newFilename = fileName;
        // The counter restarts at 1 on every call and counts up until the name is unused; a name
        // with no extension still gets a dot and the returned extension appended.
        while (fileNamesSet.contains(newFilename)) {
            newFilename = newFilenameWithoutExtension + "_" + i + "." + newFileExtension;
            i++;
        }
        return newFilename;
    }

    /**
     * Connect the Transfer with its transmittables and files as well as update database, state does not change
     * If 2 or more transmittables have the same name, the file-name will be modified
     * e.g. filename.jpg - filename_1.jpg - filename_2.jpg...
     *
     * @param transmittables all connected transmittables to the transfer
     * @param files all files which are recognized by the transmittables
     */
    public void setTransmittables(List<Transmittable> transmittables, List<TypedFile> files) {
        setTransmittables(transmittables, files, null);
    }

    /**
     * Creates a TransferTransmittableStatus and insert it in db

     * @return insert TransferTransmittableStatus
     */
    private TransferTransmittableStatus insertNewTransferToTransmittable() {
        TransferTransmittableStatus tts = new TransferTransmittableStatus();

        // The row is inserted empty and filled in later; update and refresh let the entity pick up
        // the values the database holds for it.
        DataManager.getInstance().insertTransferTransmittableState(tts);
        tts.update();
        tts.refresh();
        return tts;
    }

    /**
     * Use this if you inserted or removed new Transmittables from this Transfer. Only use it when absolutely necessary!
     */
    public void resetTransmittableList() {
        resetTransferTransmittableStatusList();
    }

    /**
     * Gets all Transmittables with their File, no matter whats the status.
     *
     * @return All Transmittables with their File, no matter what status
     */
    public List<Transmittable> getTransmittables() {
        return DataManager.getInstance().getTransmittables(this);
    }

    /**
     * Gets Transmittables with their File by given status
     *
     * @return Transmittables of a given status
     */
    public List<Transmittable> getTransmittablesWithStatus(FILETRANSFER_STATE filter) {
        return DataManager.getInstance().getTransmittables(this, filter);
    }

    /**
     * @param hashes A collection of Hashes
     * @return A list of Objects matching the input-hash
     */
    public List<Transmittable> getTransmittablesByHashes(String[] hashes) {
        List<Transmittable> relevantTransmittables = new ArrayList<>();
        // A null or empty hash array gives an empty list without querying the database.
        if (hashes != null && hashes.length > 0) {
            List<Transmittable> allTransmittables = getTransmittables();
            Set<String> transmittablesHashes = new HashSet<>(Arrays.asList(hashes));

            for (Transmittable t : allTransmittables) {
                if (transmittablesHashes.contains(t.getHash())) {
                    relevantTransmittables.add(t);
                }
            }
        }
        return relevantTransmittables;
    }

    /**
     *
     * @return Get all hashes from all Transmittables linked from given Transfer
     */
    public String[] getTransmittableHashes() {
        List<Transmittable> filesToCheckHash = getTransmittables();
        String[] localFileHashes = new String[filesToCheckHash.size()];
        for (int i = 0; i < localFileHashes.length; i++) {
            String hash = filesToCheckHash.get(i).getHash();
            localFileHashes[i] = hash;
        }
        return localFileHashes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Transfer transfer = (Transfer) o;

        // Equality and hashCode use only the id, so both throw on an unsaved Transfer; keep
        // unsaved transfers out of hash-based collections.
        if (!id.equals(transfer.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    private static final int BUFFER = 1024*8;

    /**
     * Creates a zip-archive with the accepted Transmittables and returns its absolute path
     *
     * @return Absolute path of internal zip archive
     * @throws IOException if creating the zip file fails
     */
    public String createInternalZip() throws IOException {
        List<Transmittable> transmittables = getTransmittablesWithStatus(Transfer.FILETRANSFER_STATE.ACCEPTED);
        // The archive is named after the id, for example 42.zip, so a second call for the same
        // transfer overwrites the earlier one.
        internalZipFile = FileHelper.combineExtDirWithFilename(getId() + ".zip");
        FileHelper.compressZip(internalZipFile, this, transmittables);
        return internalZipFile;
    }

    /**
     * Gets the absolute path with completed file name
     *
     * @return the absolute path with completed filename
     */
    public String getZipPath() {
        TransferUnit tu = getTransferUnit();
        return tu.getZipPath();
    }

    /**
     * Moves the internal zip-file (EXTDIR/TransferID.zip) to the zip path of the transfer unit.
     *
     * @return the moved zip-file, or null if there is no internal zip-file or it could not be moved
     */
    public File getZipForOffering() {
        File file = null;
        if (internalZipFile != null) {
            File from = new File(internalZipFile);
            File to = new File(getZipPath());
            // Any file already at the unit's zip path is deleted first so the rename can take its
            // place.
            if (to.exists()) {
                to.delete();
            }
            // A failed move keeps the internal path and returns null.
            boolean worked = from.renameTo(to);
            Log.d("TEST RENAME", "RENAMED " + worked);

            if (worked) {
                // internal file got moved, can´t be accessed anymore
                internalZipFile = null;

                file = new File(getZipPath());
            }
        }
        return file;
    }

    /**
     * Extract zip files to given path
     *
     * @param zipFilePath absolute path of the zip-file
     * @param destinationPath where the zip-file has to be extracted
     * @return false if an I/O error occurred, true otherwise
     */
    private boolean extractZip(String zipFilePath, String destinationPath) {
        boolean success = true;
        FileOutputStream fos = null;
        ArchiveInputStream ais = null;

        // When the path has no separator, index is -1, so path becomes empty and zipname holds the
        // whole string.
        int index = zipFilePath.lastIndexOf(File.separator);
        String path = zipFilePath.substring(0, index + 1);
        String zipname = zipFilePath.substring(index + 1, zipFilePath.length());

        try {
            ais = new ArchiveStreamFactory().createArchiveInputStream("zip", new BufferedInputStream(new FileInputStream(path + zipname)));
            ZipArchiveEntry entry = null;
            byte data[] = new byte[BUFFER];
            while ((entry = (ZipArchiveEntry) ais.getNextEntry()) != null) {

                // Each entry name minus its extension is used as the key to find a transmittable,
                // and the file is written under the name kept on the status row, not the name in
                // the archive.
                Transmittable t = DataManager.getInstance().getTransmittable(FileHelper.getFileNameWithoutExtension(entry.getName()));
                TransferTransmittableStatus tts = DataManager.getInstance().getTransferTransmittableStatus(this, t);

                String absolutePath = destinationPath + File.separator + tts.getName();
                tts.setAbsolutePath(absolutePath);
                tts.update();
                t.refresh();

                fos = new FileOutputStream(absolutePath);
                int count;
                // Reading from the archive stream stops at the end of the current entry, so each
                // entry fills only its own file.
                while ((count = ais.read(data)) != -1) {
                    fos.write(data, 0, count);
                }
                // The data is synced to disk before the next entry opens a new stream.
                fos.getFD().sync();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } catch (ArchiveException e) {
            e.printStackTrace();
        } finally {
            if (ais != null) {
                try {
                    ais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * Extract the downloaded zip-file.
     *
     * @param zipName name of the zip-file
     */
    public boolean extractZip(String zipName) {
        File zipFile = FileHelper.getDownloadFile(zipName);
        boolean success = false;
        if (zipFile.exists()) {
            TransferUnit tu = getTransferUnit();
            File directory = FileHelper.createDownloadFolder(tu.getName());
            // mkdir returns false when the folder already exists, so isDirectory lets an existing
            // download folder be used.
            if (directory.mkdir() || directory.isDirectory()) {
                success = extractZip(zipFile.getAbsolutePath(), directory.getAbsolutePath());
                // The downloaded zip is deleted once extraction was attempted, whatever the
                // result.
                zipFile.delete();
            }
        }
        return success;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

}
