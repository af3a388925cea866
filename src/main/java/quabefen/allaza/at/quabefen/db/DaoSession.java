/*
 * Builds one session holding a DAO for each of five entity types, all on one SQLiteDatabase. The
 * constructor clones each DAO's config from the supplied map and gives it an identity scope of the
 * requested type. It then builds each DAO on its config and registers it under its entity class,
 * so calls through the base session reach the same instances the getters return. clear() empties
 * those identity scopes while the DAOs stay usable.
 */
package quabefen.allaza.at.quabefen.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig deviceDaoConfig;
    private final DaoConfig transmittableDaoConfig;
    private final DaoConfig transferDaoConfig;
    private final DaoConfig transferTransmittableStatusDaoConfig;
    private final DaoConfig transferUnitDaoConfig;

    private final DeviceDao deviceDao;
    private final TransmittableDao transmittableDao;
    private final TransferDao transferDao;
    private final TransferTransmittableStatusDao transferTransmittableStatusDao;
    private final TransferUnitDao transferUnitDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for each of the five DAO classes; a missing one makes get
        // return null and the clone call throws. The identity scope is initialized on the cloned
        // config, which is the one the DAO below is built with.
        deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceDaoConfig.initIdentityScope(type);

        transmittableDaoConfig = daoConfigMap.get(TransmittableDao.class).clone();
        transmittableDaoConfig.initIdentityScope(type);

        transferDaoConfig = daoConfigMap.get(TransferDao.class).clone();
        transferDaoConfig.initIdentityScope(type);

        transferTransmittableStatusDaoConfig = daoConfigMap.get(TransferTransmittableStatusDao.class).clone();
        transferTransmittableStatusDaoConfig.initIdentityScope(type);

        transferUnitDaoConfig = daoConfigMap.get(TransferUnitDao.class).clone();
        transferUnitDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope. Each DAO receives
        // this session so its entities can resolve relations through the other getters.
        deviceDao = new DeviceDao(deviceDaoConfig, this);
        transmittableDao = new TransmittableDao(transmittableDaoConfig, this);
        transferDao = new TransferDao(transferDaoConfig, this);
        transferTransmittableStatusDao = new TransferTransmittableStatusDao(transferTransmittableStatusDaoConfig, this);
        transferUnitDao = new TransferUnitDao(transferUnitDaoConfig, this);

        // Maps each entity class to its DAO in the base session, so generic calls keyed by entity
        // class reach these instances.
        registerDao(Device.class, deviceDao);
        registerDao(Transmittable.class, transmittableDao);
        registerDao(Transfer.class, transferDao);
        registerDao(TransferTransmittableStatus.class, transferTransmittableStatusDao);
        registerDao(TransferUnit.class, transferUnitDao);
    }
    
    /**
     * Empties the cache of each of the five configs, so later loads read rows again instead of
     * returning previously cached objects.
     */
    public void clear() {
        deviceDaoConfig.getIdentityScope().clear();
        transmittableDaoConfig.getIdentityScope().clear();
        transferDaoConfig.getIdentityScope().clear();
        transferTransmittableStatusDaoConfig.getIdentityScope().clear();
        transferUnitDaoConfig.getIdentityScope().clear();
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public TransmittableDao getTransmittableDao() {
        return transmittableDao;
    }

    public TransferDao getTransferDao() {
        return transferDao;
    }

    public TransferTransmittableStatusDao getTransferTransmittableStatusDao() {
        return transferTransmittableStatusDao;
    }

    public TransferUnitDao getTransferUnitDao() {
        return transferUnitDao;
    }

}
