/*
 * Keeps the app's local database of devices, transfer units, per-device transfers, file records
 * (transmittables) and the status rows that link a transfer to each file, and sends each change to
 * observers. A single instance, built lazily by getInstance, opens the database, registers the
 * local device and keeps the DAOs in static fields that every method shares. Each outgoing or
 * incoming unit is written in one database transaction. Status changes then flow upward, from a
 * status row to its transfer's state and from there to the unit's state, with an observer event
 * when a transfer's state changes. Deletion walks the same chain in reverse, removing file
 * records, transfers and units once nothing refers to them.
 */
package com.allaza.quabefen.data;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.DaoMaster;
import quabefen.allaza.at.quabefen.db.DaoSession;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.DeviceDao;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferDao;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatusDao;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.TransferUnitDao;
import quabefen.allaza.at.quabefen.db.Transmittable;
import quabefen.allaza.at.quabefen.db.TransmittableDao;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.QuabeFenApplication;
import com.allaza.quabefen.network.EVENT;
import com.allaza.quabefen.network.ObserverNotification;
import com.allaza.quabefen.network.remoteinterface.FileInfo;
import com.allaza.quabefen.utils.FileHelper;
import com.allaza.quabefen.utils.UUIDFactory;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

/**
 * Observers get an ObserverNotification that carries an EVENT and the changed object (or null). As
 * java.util.Observable does, they are called synchronously on the thread that made the change.
 */
public class DataManager extends Observable {

    /**
     * Shared by every instance method and by DBTransactionTask, which opens and ends transactions
     * on it directly.
     */
    protected static SQLiteDatabase mDB;
    /**
     * Combined with the local device UUID and the current time in reinitOwnTimeStampedGroupName.
     */
    private static final String GROUP_NAME_PREFIX ="quabefen.allaza.at.quabefen";

    protected static DaoMaster mDAOMaster;

    protected static DaoSession mDAOSession;

    protected static DeviceDao mDeviceDao;
    protected static TransmittableDao mTransmittableDao;
    protected static TransferDao mTransferDao;
    protected static TransferUnitDao mTransferUnitDao;
    protected static TransferTransmittableStatusDao mTransferTransmittableStatusDao;


    /**
     * The single shared instance, created once under the class lock in getInstance.
     */
    protected static DataManager mDBManager = null;

    private static final String CN_DATABASE_NAME = "quabefen_db";
    /**
     * Formats the current time as the default name of an incoming unit when the sender gives none.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyy HH:mm");

    /**
     * Set once in initMyDevice. getMyDevice and getProfileImage depend on it, so it is only valid
     * after the constructor has run.
     */
    private static String myUUID;

    /**
     * Built from myUUID on the first getProfileImage call and reused afterwards.
     */
    private static String profileImgFileName = null;

    private static String ownGroupName = null;
    /**
     * Holds the last generated group name; reads and rebuilds both go through the lock below.
     */
    private static String ownTimeStampedGroupName = null;
    private static Object ownTimeStampedGroupNameLock = new Object();

    private QueryBuilder<TransferTransmittableStatus> transferTransmittableStatusQuery;

    private QueryBuilder<TransferUnit> tuByHash;
    private QueryBuilder<Transmittable> transmittableByHash;

    /**
     * Order matters: initMyDevice queries and inserts through the DAOs that openDatabase sets up.
     */
    protected DataManager() {
        openDatabase();
        initMyDevice();
    }

    /**
     * Locking on the class means concurrent first calls build only one instance; later calls still
     * take the lock before returning the shared one.
     */
    public static DataManager getInstance() {
        synchronized (DataManager.class) {
            if (mDBManager == null) {
                mDBManager = new DataManager();
            }
        }

        return mDBManager;
    }

    private void openDatabase() {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(QuabeFenApplication.getContext(), CN_DATABASE_NAME, null) {

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        };
        // Opening it writable creates or opens the database file. The session built from it hands
        // out the DAOs, and each static DAO field is then reused for the life of the process.
        mDB = helper.getWritableDatabase();
        mDAOMaster = new DaoMaster(mDB);
        mDAOSession = mDAOMaster.newSession();
        mDeviceDao = mDAOSession.getDeviceDao();
        mTransmittableDao = mDAOSession.getTransmittableDao();
        mTransferDao = mDAOSession.getTransferDao();
        mTransferUnitDao= mDAOSession.getTransferUnitDao();
        mTransferTransmittableStatusDao = mDAOSession.getTransferTransmittableStatusDao();
    }

    private void initMyDevice() {
        // The UUID from UUIDFactory identifies this device's own Device row.
        UUIDFactory uf = new UUIDFactory(QuabeFenApplication.getContext());
        myUUID = uf.getDeviceUuid().toString();
        Device d = getDevice(myUUID);
        // On first run a Device with only its UUID set is inserted, so later getMyDevice calls
        // find a row.
        if (null == d) {
            d = new Device();
            d.setUuid(myUUID);
            insertOrReplaceDevice(d);
        }
    }

    /**
     * insertOrReplace keys on the primary key, so a Device with an existing id overwrites that
     * row. Observers see ADD_DEVICE inside the transaction, before it commits, and a failure is
     * only logged; the caller is not told.
     */
    public void insertOrReplaceDevice(final Device d) {
        DBTransactionTask transaction = new DBTransactionTask() {

            @Override
            public void exec() {
                mDeviceDao.insertOrReplace(d);
                notifyObservers(new ObserverNotification(EVENT.ADD_DEVICE, d));
            }
        };

        transaction.execTransaction();
    }



    /**
     * Same pattern as insertOrReplaceDevice, but update only changes an existing row and observers
     * get UPDATE_DEVICE.
     */
    public void updateDevice(final Device d) {
        DBTransactionTask transaction = new DBTransactionTask() {

            @Override
            public void exec() {
                mDeviceDao.update(d);
                notifyObservers(new ObserverNotification(EVENT.UPDATE_DEVICE, d));
            }
        };

        transaction.execTransaction();
    }

    /**
     * Sets the unit's status from its transfers' statuses and stores it. It expects at least one
     * transfer, because the first transfer's status seeds the result.
     */
    private void updateTransferUnitStatusBasedOnTransferStatus(final TransferUnit transferUnit) {
        DBTransactionTask transaction = new DBTransactionTask() {
            @Override
            public void exec() {
                // derive the unit's state from the states of all its transfers
                List<Transfer> transfers = transferUnit.getTransferList();
                // If the first transfer has no status yet, the unit is left unchanged, even when
                // later transfers have one.
                Integer worstState = transfers.get(0).getStatus();

                if (null == worstState) {
                    return;
                }

                // Each known status is tested in turn. FAILED, CANCELED, SENDING and FINISHED
                // always replace the running value; the others replace it only when it is not one
                // of the listed states. The result therefore depends on list order: REQUESTED,
                // ACCEPTED, FINISHED gives FINISHED, while FINISHED, ACCEPTED gives ACCEPTED.
                for (Transfer t : transfers) {
                    Integer status = t.getStatus();
                    if (null == status) {
                        continue;
                    }

                    if (status == Transfer.FILETRANSFER_STATE.FAILED.getValue()) {
                        worstState = status;
                        continue;
                    }

                    if (status == Transfer.FILETRANSFER_STATE.CANCELED.getValue()) {
                        worstState = status;
                        continue;
                    }

                    // ACCEPTED replaces anything except a CANCELED seen earlier.
                    if (status == Transfer.FILETRANSFER_STATE.ACCEPTED.getValue()) {
                        if (worstState != Transfer.FILETRANSFER_STATE.CANCELED.getValue()) {
                            worstState = status;
                            continue;
                        }
                    }

                    // REQUESTED does not replace CANCELED or ACCEPTED. For example, ACCEPTED
                    // followed by REQUESTED stays ACCEPTED, because no later branch matches
                    // REQUESTED.
                    if (status == Transfer.FILETRANSFER_STATE.REQUESTED.getValue()) {
                        if (worstState != Transfer.FILETRANSFER_STATE.CANCELED.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.ACCEPTED.getValue()) {
                            worstState = status;
                            continue;
                        }
                    }

                    // DECLINED only replaces a running value of FAILED, DECLINED or a status not
                    // named in this list.
                    if (status == Transfer.FILETRANSFER_STATE.DECLINED.getValue()) {
                        if (worstState != Transfer.FILETRANSFER_STATE.REQUESTED.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.CANCELED.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.ACCEPTED.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.SENDING.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.FINISHED.getValue()) {
                            worstState = status;
                            continue;
                        }
                    }

                    if (status == Transfer.FILETRANSFER_STATE.SENDING.getValue()) {
                        worstState = status;
                        continue;
                    }

                    if (status == Transfer.FILETRANSFER_STATE.FINISHED.getValue()) {
                        worstState = status;
                    }
                }

                transferUnit.setStatus(worstState);

                // Refresh reloads the entity so later reads of this object match the stored row.
                mTransferUnitDao.update(transferUnit);
                mTransferUnitDao.refresh(transferUnit);
            }
        };

        // Calls exec() directly rather than execTransaction. It therefore opens no transaction of
        // its own, joins whatever transaction the caller holds, and lets exceptions reach the
        // caller.
        transaction.exec();
    }
    /**
     * Applies the same ordering rule as the unit version, but to this transfer's status rows. It
     * writes, cascades and notifies only when the derived state differs from the stored one. It
     * expects at least one status row.
     */
    public void updateTransferStatusBasedOnTransferTransmittableStatus(final Transfer transfer) {
        DBTransactionTask transaction = new DBTransactionTask() {
            @Override
            public void exec() {
                // derive the transfer's state from the states of all its transmittables
                List<TransferTransmittableStatus> tts = transfer.getTransferTransmittableStatusList();
                Integer worstState = tts.get(0).getStatus();

                if (null == worstState) {
                    return;
                }

                for (TransferTransmittableStatus t : tts) {
                    Integer status = t.getStatus();

                    if (null == status) {
                        continue;
                    }

                    if (status == Transfer.FILETRANSFER_STATE.FAILED.getValue()) {
                        worstState = status;
                        continue;
                    }

                    if (status == Transfer.FILETRANSFER_STATE.CANCELED.getValue()) {
                        worstState = status;
                        continue;
                    }

                    if (status == Transfer.FILETRANSFER_STATE.ACCEPTED.getValue()) {
                        if (worstState != Transfer.FILETRANSFER_STATE.CANCELED.getValue()) {
                            worstState = status;
                            continue;
                        }
                    }

                    if (status == Transfer.FILETRANSFER_STATE.REQUESTED.getValue()) {
                        if (worstState != Transfer.FILETRANSFER_STATE.CANCELED.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.ACCEPTED.getValue()) {
                            worstState = status;
                            continue;
                        }
                    }

                    if (status == Transfer.FILETRANSFER_STATE.DECLINED.getValue()) {
                        if (worstState != Transfer.FILETRANSFER_STATE.REQUESTED.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.CANCELED.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.ACCEPTED.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.SENDING.getValue()
                                && worstState != Transfer.FILETRANSFER_STATE.FINISHED.getValue()) {
                            worstState = status;
                            continue;
                        }
                    }

                    if (status == Transfer.FILETRANSFER_STATE.SENDING.getValue()) {
                        worstState = status;
                        continue;
                    }

                    if (status == Transfer.FILETRANSFER_STATE.FINISHED.getValue()) {
                        worstState = status;
                    }
                }

                Integer oldState = transfer.getStatus();

                // A null old state, as on a transfer that never had one, always counts as a
                // change. On change the new state is saved, the owning unit's state is recomputed
                // from all its transfers, and observers get a progress event for this transfer.
                if (oldState == null || oldState != worstState) {
                    transfer.setStatus(worstState);

                    mTransferDao.update(transfer);
                    transfer.refresh();

                    updateTransferUnitStatusBasedOnTransferStatus(transfer.getTransferUnit());

                    notifyTransmissionProgress(transfer);
                }
            }
        };

        // Uses exec() directly, so the work joins the caller's transaction, if there is one.
        transaction.exec();
    }

    /**
     * Sets every listed file's status row in this transfer to newState with the current time,
     * whatever each row held before. It expects a status row for each transfer and transmittable
     * pair; getTransferTransmittableStatus returns null when there is none.
     */
    public void updateTransferTransmittableStatus(final Transfer transfer, final List<Transmittable> transmittables, final Transfer.FILETRANSFER_STATE newState) {
        DBTransactionTask transaction = new DBTransactionTask() {

            @Override
            public void exec() {
                for (Transmittable t : transmittables) {
                    TransferTransmittableStatus tts = getTransferTransmittableStatus(transfer, t);

                    tts.setStatus(newState.getValue());
                    tts.setTimestamp(new Date());

                    mTransferTransmittableStatusDao.update(tts);
                    // The transmittable is written back too, which stores any changes made on that
                    // object before this call.
                    mTransmittableDao.update(t);

                    tts.refresh();
                    t.refresh();
                }

                // With an empty list nothing changed, so the transfer's derived state is not
                // recomputed.
                if (!transmittables.isEmpty()) {
                    updateTransferStatusBasedOnTransferTransmittableStatus(transfer);
                }
            }
        };

        transaction.exec();
    }

    /**
     * Applies the state to every file of the transfer.
     */
    public void updateTransferTransmittableStatus(final Transfer transfer, final Transfer.FILETRANSFER_STATE state) {
        updateTransferTransmittableStatus(transfer, transfer.getTransmittables(), state);
    }

    /**
     * Conditional form: only rows currently in oldState, or with no status, move to newState.
     */
    public void updateTransferTransmittableStatus(final Transfer transfer, final Transfer.FILETRANSFER_STATE oldState, final Transfer.FILETRANSFER_STATE newState) {
        updateTransferTransmittableStatus(transfer, transfer.getTransmittables(), oldState, newState);
    }

    /**
     * Loads every status row and scans them one by one, so the cost grows with the whole table,
     * not with this transfer. Returns the first row that matches both ids, or null when the pair
     * has none.
     */
    public TransferTransmittableStatus getTransferTransmittableStatus(Transfer transfer, Transmittable transmittable) {
        List<TransferTransmittableStatus> allStati = mTransferTransmittableStatusDao.loadAll();

        TransferTransmittableStatus status = null;

        for (TransferTransmittableStatus s : allStati) {
            if (s.getTransferID() == transfer.getId() && s.getTransmittableID() == transmittable.getId()) {
                status = s;
                break;
            }
        }

        return status;
    }

    /**
     * Only rows whose status is null or equals currentState move to newState. For example, in a
     * move from REQUESTED to DECLINED, a row already ACCEPTED stays ACCEPTED.
     */
    public void updateTransferTransmittableStatus(final Transfer transfer, final List<Transmittable> transmittables, final Transfer.FILETRANSFER_STATE currentState, final Transfer.FILETRANSFER_STATE newState) {
        DBTransactionTask transaction = new DBTransactionTask() {

            @Override
            public void exec() {
                boolean change = false;

                for (Transmittable t : transmittables) {
                    TransferTransmittableStatus tts = getTransferTransmittableStatus(transfer, t);

                    if (tts.getStatus() == null || tts.getStatus() == currentState.getValue()) {
                        change = true;

                        tts.setStatus(newState.getValue());
                        tts.setTimestamp(new Date());

                        mTransferTransmittableStatusDao.update(tts);
                        t.refresh();
                    }
                }

                // When no row matched, there is no recomputation and no event.
                if (change) {
                    // Clears the transfer's cached list of status rows so the recomputation reads
                    // the rows just updated, not copies loaded earlier.
                    transfer.resetTransferTransmittableStatusList();
                    updateTransferStatusBasedOnTransferTransmittableStatus(transfer);
                }
            }
        };

        transaction.exec();
    }

    /**
     * The event follows the unit's direction: OUTGOING_TRANSMISSION_PROGRESS for an outgoing unit,
     * INCOMING_TRANSMISSION_PROGRESS otherwise.
     */
    private void notifyTransmissionProgress(Transfer transfer) {
        EVENT event = transfer.getTransferUnit().getOutgoing() ? EVENT.OUTGOING_TRANSMISSION_PROGRESS : EVENT.INCOMING_TRANSMISSION_PROGRESS;
        notifyObservers(new ObserverNotification(event, transfer));
    }

    /**
     * The unit's name becomes "" in insertTransferUnit.
     */
    public TransferUnit insertOutgoingTransferUnit(final List<Device> devices, final List<TypedFile> files) {
        return insertOutgoingTransferUnit(devices, files, null);
    }

    /**
     * Builds one unit, one transmittable per file and one transfer per device inside a single
     * transaction. Any exception rolls all of it back, is logged and makes the method return null.
     * Observers hear of the new unit from insertTransferUnit before the transaction commits.
     */
    public TransferUnit insertOutgoingTransferUnit(final List<Device> devices, final List<TypedFile> files, String transferUnitName) {
        TransferUnit tu = null;

        try {
            mDB.beginTransaction();

            tu = insertTransferUnit(transferUnitName, true);

            // Transmittables must exist, with ids, before transfers refer to them, and at this
            // point their list must still be in file order.
            List<Transmittable> transmittables = createTransmittables(files);
            createTransfers(tu, transmittables, files, devices);

            tu.resetTransferList();

            // Runs after createTransfers because concatTransmittableHashes sorts the list in
            // place, which would break the index pairing of transmittables with files.
            setTransferUnitHash(tu, transmittables);


            // Without this call, endTransaction in the finally block rolls back every insert
            // above.
            mDB.setTransactionSuccessful();

        } catch (Exception e) {
            tu = null;
            e.printStackTrace();
            Log.e("AS_Data", e.toString());
        } finally {
            mDB.endTransaction();
        }

        return tu;
    }

    /**
     * The unit hash is the id of the sorted file hashes followed by the current time in
     * milliseconds. For example, hashes "b" and "a" at time T give the id of "ab" + T, so two
     * units with the same files still get different hashes.
     */
    private void setTransferUnitHash(TransferUnit tu, List<Transmittable> transmittables) throws NoSuchAlgorithmException {
        String hashes = concatTransmittableHashes(transmittables);

        String transferUnitHash = FileHelper.calculateId(hashes + System.currentTimeMillis());

        tu.setHash(transferUnitHash);
        mTransferUnitDao.update(tu);
        tu.refresh();
    }

    /**
     * An empty list gives "".
     */
    private String concatTransmittableHashes(List<Transmittable> transmittables) {
        // sort transmittables according to their hashes, so the concatenation doesn't depend on the order the transmittables came in
        Collections.sort(transmittables, new Transmittable.HashComparator());

        String hash = "";

        for (Transmittable t : transmittables) {
            hash += t.getHash();
        }

        return hash;
    }

    private void createTransfers(TransferUnit tu, List<Transmittable> transmittables, List<TypedFile> files, List<Device> devices) {
        // transmittables and files stay in the same order, since each status row pairs the
        // transmittable and the file of one index

        for (Device d : devices) {
            Transfer tf = new Transfer();
            tf.setDevice(d);
            // Every device's transfer gets the same transmittable list. This keeps each
            // transfer's status rows in the same order.
            tf.setTransmittables(transmittables, files);
            tf.setTransferUnitID(tu.getId());

            // insertOrReplace gives the transfer its id. Resetting the unit's cached transfer list
            // makes its next getTransferList include this transfer. An empty device list leaves
            // the unit with no transfers.
            mTransferDao.insertOrReplace(tf);
            tf.refresh();
            tu.resetTransferList();
        }
    }

    /**
     * Stores a unit with the given direction, the current time and a name ("" when null), then
     * sends TRANSFERUNIT_CHANGE. The returned unit carries its new id; its status and hash are
     * left unset here.
     */
    public TransferUnit insertTransferUnit(String transferUnitName, boolean outgoing) {
        TransferUnit tu = new TransferUnit();
        tu.setOutgoing(outgoing);
        tu.setName(transferUnitName != null ? transferUnitName : "");
        tu.setTimestamp(new Date());
        mTransferUnitDao.insert(tu);

        notifyObservers(new ObserverNotification(EVENT.TRANSFERUNIT_CHANGE, tu));

        tu.refresh();

        return tu;
    }

    public TransferUnit insertTransferUnit(boolean outgoing) {
        return insertTransferUnit(null, outgoing);
    }

    private List<Transmittable> createTransmittables(final List<TypedFile> files) throws IOException, NoSuchAlgorithmException {
        // One transmittable per file, in the files' order; files with the same content share one.
        List<Transmittable> transmittables = new ArrayList<Transmittable>();

        for (TypedFile f : files) {
            // FileHelper.calculateId reads the file to compute a content id. Read or digest errors
            // propagate and abort the whole outgoing transaction.
            String fileId = FileHelper.calculateId(f);

            Transmittable t = getTransmittable(fileId);

            if (t == null) {
                t = new Transmittable();
                t.setHash(fileId);
                mTransmittableDao.insert(t);
            }

            // Name, type and size are overwritten each time, so a shared record reflects the
            // latest file it was built from. Two files with the same content appear twice in the
            // result, both backed by the same record.
            t.setTransmittableType(f.getName(), f.getFileType().getValue());
            t.setFilesize(f.length());

            mTransmittableDao.update(t);
            t.refresh();

            transmittables.add(t);
        }

        return transmittables;
    }

    /**
     * Records an offer from another device as one unit, one transfer from that device and one
     * REQUESTED status row per described file, all in one transaction. Returns null when the
     * sender's UUID is unknown or when any step fails; in both cases nothing is committed.
     */
    public TransferUnit insertIncomingTransferUnit(String uuid, String transferUnitName, String hash, FileInfo[] fileInfos) {
        TransferUnit tu = null;

        // Begun before the try so the finally block always has a transaction to end, including
        // after the early return below.
        mDB.beginTransaction();

        try {
            Device d = getDevice(uuid);

            if (null == d) {
                // On this early return for an unknown device, setTransactionSuccessful is never
                // reached, so endTransaction rolls back; nothing has been written yet.
                return tu;
            }

            tu = new TransferUnit();

            // A missing or empty name becomes the formatted current time.
            if (transferUnitName == null || transferUnitName.isEmpty()) {
                tu.setName(sdf.format(new Date()));
            } else {
                tu.setName(transferUnitName);
            }

            tu.setOutgoing(false);
            // The sender's hash is stored as given, so getTransferUnit(String) can find this unit
            // by it later.
            tu.setHash(hash);
            tu.setTimestamp(new Date());
            long tuId = mTransferUnitDao.insert(tu);
            tu.refresh();

            Transfer tf = new Transfer();
            tf.setStatus(Transfer.FILETRANSFER_STATE.REQUESTED.getValue());
            tf.setDevice(d);
            tf.setTransferUnitID(tuId);

            List<Transmittable> transmittables = new ArrayList<Transmittable>();
            List<TypedFile> tmpFileList = new ArrayList<TypedFile>();

            // Deduplicates as the outgoing path does: a known file hash reuses the existing
            // record, whose type and size are overwritten with the sender's values.
            for (FileInfo f : fileInfos) {
                Transmittable t = getTransmittable(f.fileHash);

                if (t == null) {
                    t = new Transmittable();
                    t.setHash(f.fileHash);

                    mTransmittableDao.insert(t);
                    t.refresh();
                }

                t.setType(f.fileType);
                t.setFilesize(f.fileSize);

                mTransmittableDao.update(t);

                t.refresh();

                transmittables.add(t);

                // Only the file name is kept, at the same index as its transmittable, so
                // setTransmittables can pair the two.
                tmpFileList.add(new TypedFile(f.fileName));
            }

            // Status rows are created as REQUESTED, matching the transfer's own state.
            tf.setTransmittables(transmittables, tmpFileList, Transfer.FILETRANSFER_STATE.REQUESTED);

            mTransferDao.insertOrReplace(tf);
            tf.resetTransmittableList();

            mTransferDao.update(tf);
            tf.refresh();

            mTransferUnitDao.update(tu);
            tu.refresh();

            mDB.setTransactionSuccessful();

            // Observers are notified after the transaction is marked successful but before
            // endTransaction commits it.
            notifyObservers(new ObserverNotification(EVENT.INCOMING_TRANSMISSION_PROGRESS, tf));
            notifyObservers(new ObserverNotification(EVENT.TRANSFERUNIT_CHANGE, tu));

            // Reloads the unit by id so the caller gets a fresh object.
            tu = mTransferUnitDao.load(tu.getId());
        } catch (Exception e) {
            tu = null;
            Log.e("AS_Data", e.toString());
        } finally {
            mDB.endTransaction();
        }

        return tu;
    }

    /**
     * Accepts the listed files and declines the rest in one transaction. Listed files become
     * ACCEPTED, every other file still REQUESTED becomes DECLINED, and files in other states keep
     * them. The inner updates run through exec() and so join this transaction; a failure is only
     * logged, and all the changes roll back.
     */
    public void setTransferStateAcceptedDeclined(final Transfer transfer, final List<Transmittable> acceptedTransmittables) {
        DBTransactionTask transaction = new DBTransactionTask() {
            @Override
            public void exec() {
                updateTransferTransmittableStatus(transfer, acceptedTransmittables, Transfer.FILETRANSFER_STATE.ACCEPTED);

                // The remaining files are all files of the transfer minus the accepted ones.
                List<Transmittable> declinedTransmittables = getRemainingTransmittablesOfTransfer(transfer, acceptedTransmittables);
                updateTransferTransmittableStatus(transfer, declinedTransmittables, Transfer.FILETRANSFER_STATE.REQUESTED, Transfer.FILETRANSFER_STATE.DECLINED);
            }
        };

        transaction.execTransaction();
    }

    /**
     * Scans every unit and returns the first whose hash equals fileHash, or null.
     */
    public TransferUnit getTransferUnit(String fileHash) {
        List<TransferUnit> tus = getTransferUnits();

        for (TransferUnit tu : tus) {
            if (tu.getHash().equals(fileHash)) {
                return tu;
            }
        }

        return null;
    }

    /**
     * Matches by device UUID with TextUtils.equals, which treats two nulls as equal. Returns the
     * first match, or null.
     */
    public Transfer getTransfer(Device d, TransferUnit tu) {
        List<Transfer> transfers = tu.getTransferList();

        for (Transfer transfer : transfers) {
            if (TextUtils.equals(transfer.getDevice().getUuid(), d.getUuid())) {
                return transfer;
            }
        }

        return null;
    }

    public Transfer getTransfer(long transferId) {
        return mTransferDao.load(transferId);
    }

    /**
     * Duplicate hashes collapse to one entry.
     */
    private Set<String> fileHashesToStringSet(String[] hashes) {
        Set<String> set = new HashSet<String>();

        for (String h : hashes) {
            set.add(h);
        }

        return set;
    }

    /**
     * Loads every transmittable and compares hashes one by one. This lookup is what lets files
     * with the same content share a record.
     */
    public Transmittable getTransmittable(String fileHash) {
        List<Transmittable> ts = mTransmittableDao.loadAll();

        for (Transmittable t : ts) {
            if (t.getHash().equals(fileHash)) {
                return t;
            }
        }

        return null;
    }

    public Transmittable getTransmittable(long id) {
        return mTransmittableDao.load(id);
    }

    /**
     * Observable ignores notifyObservers unless setChanged was called first, so every event goes
     * through here.
     */
    private void notifyObservers(ObserverNotification notification) {
        setChanged();
        super.notifyObservers(notification);
    }

    public List<TransferUnit> getTransferUnits() {
        return mTransferUnitDao.loadAll();
    }

    /**
     * Builds the name on first use and returns the cached one afterwards. It shares the lock with
     * reinit, so a concurrent rebuild and read are serialised.
     */
    public String getOwnTimestampedGroupName(){
        synchronized (ownTimeStampedGroupNameLock){
            if (ownTimeStampedGroupName==null){
                return reinitOwnTimeStampedGroupName();
            }else {
                return ownTimeStampedGroupName;
            }
        }
    }

    public String reinitOwnTimeStampedGroupName(){
        synchronized (ownTimeStampedGroupNameLock){
            // Each call makes a new name from the prefix, the own device UUID and the current
            // millis. It reads getMyDevice, so the device row must exist.
            ownTimeStampedGroupName = GROUP_NAME_PREFIX + DataManager.getInstance().getMyDevice().getUuid()+ System.currentTimeMillis();
            return ownTimeStampedGroupName;
        }
    }

    public TransferUnit getTransferUnit(long id) {
        // Primary-key lookup; gives null when absent.
        return mTransferUnitDao.queryBuilder().where(TransferUnitDao.Properties.Id.eq(id)).unique();
    }

    public List<TransferUnit> getIncomingTransferUnits() {
        return getTransferUnits(false);
    }

    public List<TransferUnit> getOutgoingTransferUnits() {
        return getTransferUnits(true);
    }

    public List<TransferUnit> getSentTransferUnits() {
        // Outgoing units whose own status is FINISHED. forCurrentThread gives a copy of the query
        // that is usable on the calling thread.
        return mTransferUnitDao.queryBuilder().where(TransferUnitDao.Properties.Outgoing.eq(true), TransferUnitDao.Properties.Status.eq(Transfer.FILETRANSFER_STATE.FINISHED.getValue())).build().forCurrentThread().list();
    }

    public List<TransferUnit> getFinishedTransferUnits() {
        // Finished units in both directions.
        return mTransferUnitDao.queryBuilder().where(TransferUnitDao.Properties.Status.eq(Transfer.FILETRANSFER_STATE.FINISHED.getValue())).build().forCurrentThread().list();
    }

    public List<TransferUnit> getReceivedTransferUnits() {
        // Incoming units whose own status is FINISHED.
        return mTransferUnitDao.queryBuilder().where(TransferUnitDao.Properties.Outgoing.eq(false), TransferUnitDao.Properties.Status.eq(Transfer.FILETRANSFER_STATE.FINISHED.getValue())).build().forCurrentThread().list();
    }

    /**
     * Returns up to amount finished units, newest first; an amount of zero or less gives an empty
     * list. The lazy list reads from an open cursor, so it is closed once the needed entries are
     * copied.
     */
    public List<TransferUnit> getRecentTransferUnits(int amount) {
        LazyList<TransferUnit> recents = mTransferUnitDao.queryBuilder().where(TransferUnitDao.Properties.Status.eq(Transfer.FILETRANSFER_STATE.FINISHED.getValue())).orderDesc(TransferUnitDao.Properties.Timestamp).build().forCurrentThread().listLazyUncached();
        List<TransferUnit> recentReturn = new ArrayList<TransferUnit>();

        for (int i = 0; i < recents.size() && i < amount; i++) {
            recentReturn.add(recents.get(i));
        }

        if (!recents.isClosed()) {
            recents.close();
        }

        return recentReturn;
    }

    /**
     * Filters by direction only, so units of any status are returned.
     */
    private List<TransferUnit> getTransferUnits(boolean outgoing) {
        return mTransferUnitDao.queryBuilder().where(TransferUnitDao.Properties.Outgoing.eq(outgoing)).build().forCurrentThread().list();
    }

    /**
     * Lookup by row id; getDevice(String) looks up by UUID instead.
     */
    public Device getDevice(Long id) {
        return mDeviceDao.load(id);
    }

    public Device getMyDevice() {
        return getDevice(myUUID);
    }

    /**
     * The file is in the app's private files directory, under a name built from the own UUID. It
     * is returned whether or not it exists yet.
     */
    public File getProfileImage() {
        if (profileImgFileName == null) {
            profileImgFileName = myUUID + "-" + "profileImage";
        }

        return new File(QuabeFenApplication.getContext().getFilesDir(), profileImgFileName);
    }

    public Device getDevice(String uuid) {
        // unique() gives null when no row has this UUID.
        return mDeviceDao.queryBuilder().where(DeviceDao.Properties.Uuid.eq(uuid)).build().forCurrentThread().unique();
    }

    /**
     * Makes no database write and only notifies observers.
     */
    public void updateBytesTransferred(Transfer transfer) {
        notifyObservers(new ObserverNotification(EVENT.UPDATE_BYTES_TRANSFERRED, transfer));
    }

    public void updateBytesReceived(Transfer transfer) {
        notifyObservers(new ObserverNotification(EVENT.UPDATE_BYTES_RECEIVED, transfer));
    }

    /**
     * Plain inserts with no observer event and no transaction of their own.
     */
    public void insertTransferTransmittableState(TransferTransmittableStatus tts) {
        mTransferTransmittableStatusDao.insert(tts);
    }

    public void insertTransfer(Transfer transfer) {
        mTransferDao.insert(transfer);
    }

    public void insertTransmittable(Transmittable t) {
        mTransmittableDao.insert(t);
    }

    public List<Transmittable> getTransmittables(Transfer transfer) {
        // Raw join through the status table; T is the alias greenDAO gives the transmittable
        // table. It yields one result for each status row of the transfer.
        Query<Transmittable> query = mTransmittableDao.queryRawCreate(
                "  INNER JOIN "+
                        "TRANSFER_TRANSMITTABLE_STATUS tts "+
                        "ON T._ID = tts.TRANSMITTABLE_ID "+
                        "INNER JOIN "+
                        "TRANSFER transfer " +
                        "ON transfer._ID = tts.TRANSFER_ID "+
                        "WHERE transfer._ID=?"
                ,
                transfer.getId()
        );
        return query.forCurrentThread().list();
    }

    /**
     * Reads the transfer's status rows and keeps the transmittable of each row whose status equals
     * the given state. Rows without a status are skipped.
     */
    public List<Transmittable> getTransmittables(Transfer transfer, Transfer.FILETRANSFER_STATE status) {
        List<Transmittable> transmittables = new ArrayList<Transmittable>();

        QueryBuilder<TransferTransmittableStatus> qb = mTransferTransmittableStatusDao.queryBuilder();
        List<TransferTransmittableStatus> ttsOfTransfer = qb.where(TransferTransmittableStatusDao.Properties.TransferID.eq(transfer.getId())).build().forCurrentThread().list();



        for (TransferTransmittableStatus t : ttsOfTransfer) {
            if (t == null || t.getStatus() == null || t.getStatus() != status.getValue()) {
                continue;
            }

            transmittables.add(t.getTransmittable());
        }

        return transmittables;
    }

    /**
     * Returns all files of the transfer minus the given ones, in the order of getTransmittables.
     * Membership uses Transmittable's equals and hashCode.
     */
    public List<Transmittable> getRemainingTransmittablesOfTransfer(Transfer transfer, List<Transmittable> transmittables) {
        List<Transmittable> allTransmittables = getTransmittables(transfer);
        Set<Transmittable> givenTransmittables = new HashSet<Transmittable>(transmittables);

        List<Transmittable> remainingTransmittables = new ArrayList<Transmittable>();

        for (Transmittable t : allTransmittables) {
            if (!givenTransmittables.contains(t)) {
                remainingTransmittables.add(t);
            }
        }

        return remainingTransmittables;
    }

    public List<Transfer> getCurrentlyOutgoingTransfers() {
        QueryBuilder<Transfer> qb = mTransferDao.queryBuilder();
        // Matches on transfer status only: REQUESTED or SENDING.
        qb.where(qb.or(TransferDao.Properties.Status.eq(Transfer.FILETRANSFER_STATE.REQUESTED.getValue()), TransferDao.Properties.Status.eq(Transfer.FILETRANSFER_STATE.SENDING.getValue())));

        return qb.build().forCurrentThread().list();
    }

    /**
     * Deletes the status row of each file in each transfer. Removing a transfer's last row deletes
     * the transfer, and removing a unit's last transfer deletes the unit. A shared transmittable
     * is kept while another transfer still refers to it.
     */
    public void deleteTransferUnit(TransferUnit transferUnit, boolean removeFileFromDisk) {
        for (Transfer transfer : transferUnit.getTransferList()) {
            for (Transmittable transmittable : transfer.getTransmittables()) {
                deleteTransmittableOfTransfer(transfer, transmittable, removeFileFromDisk, true);
            }
        }

        notifyObservers(new ObserverNotification(EVENT.TRANSFERUNIT_CHANGE, null));
    }

    public void deleteTransferUnits(List<TransferUnit> transferUnits) {
        for (TransferUnit tu : transferUnits) {
            // Always removes the files from disk.
            deleteTransferUnit(tu, true);
        }
    }

    public void deleteTransmittableOfTransfer(Transfer transfer, Transmittable transmittable, boolean removeFileFromDisk) {
        deleteTransmittableOfTransfer(transfer, transmittable, removeFileFromDisk, true);
    }

    private void deleteTransferTransmittable(TransferTransmittableStatus tts, boolean removeFileFromDisk, boolean deleteEmptyTransfer) {
        Transfer transfer = tts.getTransfer();
        Transmittable transmittable = tts.getTransmittable();

        if (removeFileFromDisk) {
            FileHelper.removeFile(tts.getAbsolutePath());
        }

        tts.delete();
        // Clears the cached list so the emptiness check below sees the deletion.
        transfer.resetTransferTransmittableStatusList();

        notifyObservers(new ObserverNotification(EVENT.TRANSFERUNIT_CHANGE, null));

        // The status row is already deleted, so the count sees only other transfers' rows. When it
        // reaches zero, the transmittable record is deleted too.
        if (getNumOfStatesReferringToTransmittable(transmittable) == 0) {
            transmittable.delete();
        }

        if (deleteEmptyTransfer && (transfer.getTransferTransmittableStatusList() == null || transfer.getTransferTransmittableStatusList().isEmpty())) {
            TransferUnit tu = transfer.getTransferUnit();

            transfer.delete();

            // Clears the unit's cached transfer list for the same reason before checking whether
            // it is empty.
            tu.resetTransferList();

            if (tu.getTransferList() == null || tu.getTransferList().isEmpty()) {
                tu.delete();
            }
        }
    }

    public void deleteTransferTransmittable(TransferTransmittableStatus tts) {
        deleteTransferTransmittable(tts, true, true);
    }

    public void deleteTransferTransmittables(List<TransferTransmittableStatus> tts) {
        for (TransferTransmittableStatus t : tts) {
            deleteTransferTransmittable(t);
        }
    }

    private void deleteTransmittableOfTransfer(Transfer transfer, Transmittable transmittable, boolean removeFileFromDisk, boolean deleteEmptyTransfer) {
        // Looks up the pair's status row and expects one to exist.
        TransferTransmittableStatus tts = getTransferTransmittableStatus(transfer, transmittable);
        deleteTransferTransmittable(tts, removeFileFromDisk, deleteEmptyTransfer);
    }

    private long getNumOfStatesReferringToTransmittable(Transmittable transmittable) {

        // Runs as an SQL count and loads no rows.
        return mTransferTransmittableStatusDao.queryBuilder().where(TransferTransmittableStatusDao.Properties.TransmittableID.eq(transmittable.getId())).buildCount().forCurrentThread().count();
    }

    /**
     * A unit is done when none of its transfers is ACCEPTED, REQUESTED or SENDING; a unit with no
     * transfers counts as done.
     */
    public boolean areAllTransfersDone(TransferUnit tu) {
        List<Transfer> transfers = tu.getTransferList();
        for (Transfer t : transfers) {
            // Converts the stored number to the enum by its position in values(), which relies on
            // each state's value matching its ordinal.
            Transfer.FILETRANSFER_STATE state = Transfer.FILETRANSFER_STATE.values()[t.getStatus()];
            if (state == Transfer.FILETRANSFER_STATE.ACCEPTED || state == Transfer.FILETRANSFER_STATE.REQUESTED || state == Transfer.FILETRANSFER_STATE.SENDING) {
                return false;
            }
        }
        return true;
    }

    public void removeTransferUnitsOlderThan(Date clearDate) {

        // A new builder each run, so only this run's date counts.
        QueryBuilder<TransferUnit> clearTUQuery = mTransferUnitDao.queryBuilder();
        // Timestamps are compared as epoch milliseconds; matching units are deleted and their
        // files removed from disk.
        List<TransferUnit> tuToRemove = clearTUQuery.where(TransferUnitDao.Properties.Timestamp.lt(clearDate.getTime())).build().forCurrentThread().list();

        deleteTransferUnits(tuToRemove);
    }

    public List<Transfer> getPendingIncomingTransfers() {
        // A new builder each call, so the condition is not added again to a kept one.
        QueryBuilder<Transfer> pendingIncomingQuery = mTransferDao.queryBuilder();

        // Matches on transfer status only: REQUESTED or SENDING.
        return pendingIncomingQuery.where(pendingIncomingQuery.or(TransferDao.Properties.Status.eq(Transfer.FILETRANSFER_STATE.REQUESTED.getValue()), TransferDao.Properties.Status.eq(Transfer.FILETRANSFER_STATE.SENDING.getValue()))).build().forCurrentThread().list();
    }

    // Runs exec() inside a database transaction; failures are only logged.
    private abstract static class DBTransactionTask {

        /**
         * Subclasses put their writes here. Calling exec() directly runs them in the caller's
         * transaction and passes exceptions on.
         */
        public abstract void exec();

        /**
         * When exec() throws, setTransactionSuccessful is skipped and endTransaction rolls back
         * every write made in it.
         */
        public void execTransaction() {
            mDB.beginTransaction();

            try {
                exec();
                mDB.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d("AS_Data", e.toString());
            } finally {
                mDB.endTransaction();
            }
        }
    }
}
