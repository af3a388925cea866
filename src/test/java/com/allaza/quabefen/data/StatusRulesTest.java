/*
 * Each test starts from one outgoing unit sent to two devices with three files, with both
 * transfers set to REQUESTED. It changes file or transfer states through DataManager and reads the
 * derived states back from a new lookup of the unit. Further tests check that observers are
 * notified once per real change and that UIReporter routes progress only to reporters of the
 * matching unit. The last one checks that unit byte totals are summed beyond the int range.
 */
package com.allaza.quabefen.data;

import static com.allaza.quabefen.data.DataManagerTest.device;
import static com.allaza.quabefen.data.DataManagerTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.allaza.quabefen.network.EVENT;
import com.allaza.quabefen.network.ObserverNotification;
import com.allaza.quabefen.network.UIReporter;
import com.allaza.quabefen.network.backendinterfaces.transfer.ProgressReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.Transfer.FILETRANSFER_STATE;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;

/** How DataManager derives a transfer's state from its files and a unit's from its transfers. */
@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest {

    private final DataManager dm = DataManager.getInstance();
    private TransferUnit tu;
    private Transfer first;
    private Transfer second;

    @Before
    public void twoDevicesThreeFiles() throws IOException {
        Device a = device("A"), b = device("B");
        // The nanoTime suffix makes the file contents differ from run to run and from other tests'
        // files.
        tu = dm.insertOutgoingTransferUnit(Arrays.asList(a, b), Arrays.asList(file("s", "1.txt", "one" + System.nanoTime()),
                file("s", "2.txt", "two" + System.nanoTime()), file("s", "3.txt", "three" + System.nanoTime())));
        // Each transfer is looked up by its device, so each test knows which device first and
        // second belong to.
        first = dm.getTransfer(a, tu);
        second = dm.getTransfer(b, tu);
        dm.updateTransferTransmittableStatus(first, FILETRANSFER_STATE.REQUESTED);
        dm.updateTransferTransmittableStatus(second, FILETRANSFER_STATE.REQUESTED);
    }

    private static int state(FILETRANSFER_STATE s) {
        return s.getValue();
    }

    /**
     * Reads the unit again by id, so its state comes from the database and not from the tu
     * instance held here.
     */
    private int unitState() {
        return dm.getTransferUnit(tu.getId()).getStatus();
    }

    @Test
    public void oneCanceledFileCancelsAnAcceptedTransfer() {
        dm.setTransferStateAcceptedDeclined(first, first.getTransmittables());
        // All three files are accepted, then only the middle one is canceled. That single canceled
        // file is enough for both the transfer and the unit to report CANCELED.
        dm.updateTransferTransmittableStatus(first, first.getTransmittables().subList(1, 2), FILETRANSFER_STATE.CANCELED);
        assertEquals(state(FILETRANSFER_STATE.CANCELED), (int) first.getStatus());
        assertEquals(state(FILETRANSFER_STATE.CANCELED), unitState());
    }

    @Test
    public void acceptingSomeDeclinesTheRestAndTheTransferCountsAsAccepted() {
        List<Transmittable> all = first.getTransmittables();
        // The first two files are accepted and the third declined. The transfer and the unit
        // report ACCEPTED, not DECLINED.
        dm.setTransferStateAcceptedDeclined(first, all.subList(0, 2));

        assertEquals(2, first.getTransmittablesWithStatus(FILETRANSFER_STATE.ACCEPTED).size());
        assertEquals(Collections.singletonList(all.get(2)), first.getTransmittablesWithStatus(FILETRANSFER_STATE.DECLINED));
        assertEquals(state(FILETRANSFER_STATE.ACCEPTED), (int) first.getStatus());
        assertEquals(state(FILETRANSFER_STATE.ACCEPTED), unitState());
    }

    @Test
    public void theOldStateFormChangesOnlyMatchingFiles() {
        List<Transmittable> all = first.getTransmittables();
        dm.setTransferStateAcceptedDeclined(first, all.subList(0, 1));
        // This from/to form moves only files that are in ACCEPTED. The one accepted file becomes
        // SENDING, the two declined files stay declined, and the transfer then reports SENDING.
        dm.updateTransferTransmittableStatus(first, FILETRANSFER_STATE.ACCEPTED, FILETRANSFER_STATE.SENDING);

        assertEquals(Collections.singletonList(all.get(0)), first.getTransmittablesWithStatus(FILETRANSFER_STATE.SENDING));
        assertEquals(2, first.getTransmittablesWithStatus(FILETRANSFER_STATE.DECLINED).size());
        assertEquals(state(FILETRANSFER_STATE.SENDING), (int) first.getStatus());
    }

    @Test
    public void aFinishedTransferOutweighsADeclinedOneInTheUnit() {
        dm.updateTransferTransmittableStatus(second, FILETRANSFER_STATE.DECLINED);
        // With one transfer declined and the other still requested, the unit stays REQUESTED. Once
        // the other transfer finishes, FINISHED outweighs DECLINED and every transfer counts as
        // done.
        assertEquals(state(FILETRANSFER_STATE.REQUESTED), unitState());
        dm.updateTransferTransmittableStatus(first, FILETRANSFER_STATE.FINISHED);
        assertEquals(state(FILETRANSFER_STATE.FINISHED), unitState());
        assertTrue(dm.areAllTransfersDone(dm.getTransferUnit(tu.getId())));
    }

    @Test
    public void aCanceledTransferOutweighsAFinishedOne() {
        dm.updateTransferTransmittableStatus(first, FILETRANSFER_STATE.FINISHED);
        // With one transfer finished and the other canceled, the unit reports CANCELED.
        dm.updateTransferTransmittableStatus(second, FILETRANSFER_STATE.CANCELED);
        assertEquals(state(FILETRANSFER_STATE.CANCELED), unitState());
    }

    @Test
    public void observersHearOfEachChangedTransfer() {
        final List<ObserverNotification> heard = new ArrayList<>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                heard.add((ObserverNotification) arg);
            }
        };
        dm.addObserver(observer);
        dm.updateTransferTransmittableStatus(first, FILETRANSFER_STATE.CANCELED);
        // The same state is set twice but only one notification arrives, so observers hear only of
        // a change. The notification carries the outgoing-progress event and the transfer itself.
        dm.updateTransferTransmittableStatus(first, FILETRANSFER_STATE.CANCELED);
        dm.deleteObserver(observer);

        assertEquals(1, heard.size());
        assertEquals(EVENT.OUTGOING_TRANSMISSION_PROGRESS, heard.get(0).getEvent());
        assertEquals(first, heard.get(0).getData());
    }

    /**
     * The dynamic proxy answers every ProgressReporter call by recording the method name and
     * returning null. The test can then see which callbacks fired. Returning null only works for
     * methods whose result is void or an object.
     */
    private static ProgressReporter recorder(final List<String> heard) {
        return (ProgressReporter) Proxy.newProxyInstance(ProgressReporter.class.getClassLoader(), new Class<?>[]{ProgressReporter.class},
                (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                });
    }

    @Test
    public void reportersHearEachStateOnceAndOnlyTheirUnitsProgress() {
        UIReporter ui = new UIReporter();
        List<String> outgoing = new ArrayList<>();
        ui.registerOutgoingProgressReporter(recorder(outgoing));
        // A REQUESTED update reaches the outgoing reporter exactly once, as transferWasRequested.
        ui.outgoingTransmissionProgressUpdate(first, FILETRANSFER_STATE.REQUESTED);
        assertEquals(Collections.singletonList("transferWasRequested"), outgoing);

        // The ids must differ, so the unit built from first's id below is not tu. The check then
        // shows that routing matches the unit's id, not the transfer's.
        assertNotEquals(tu.getId(), first.getId());
        List<String> ofUnit = new ArrayList<>();
        List<String> ofOther = new ArrayList<>();
        ui.registerIncomingProgressReporterForTransferUnit(recorder(ofUnit), tu);
        ui.registerIncomingProgressReporterForTransferUnit(recorder(ofOther), new TransferUnit(first.getId()));
        // Progress of 5 out of 10 for first reaches only the reporter registered for first's own
        // unit.
        ui.incomingTransmissionProgressUpdate(first, 5, 10);
        assertEquals(Collections.singletonList("transferProgressUpdate"), ofUnit);
        assertEquals(Collections.emptyList(), ofOther);
    }

    @Test
    public void unitByteCountsAddUpPastTwoGigabytes() {
        for (Transfer t : tu.getTransferList()) {
            // Two transfers of 1,500,000,000 bytes sum to 3,000,000,000, which is above
            // Integer.MAX_VALUE (2,147,483,647). The unit totals must therefore be long sums to
            // match.
            t.setTotalBytes(1500000000L);
            t.setBytesTransferred(1200000000L);
        }
        assertEquals(3000000000L, tu.getTotalBytes());
        assertEquals(2400000000L, tu.getBytesTransferred());
    }
}
