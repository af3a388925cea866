package com.allaza.quabefen.network;

import static com.allaza.quabefen.network.PeerProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.allaza.quabefen.activities.QuabeFenMainActivity;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;
import com.allaza.quabefen.network.backendinterfaces.transfer.ProgressReporter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quabefen.allaza.at.filebrowser.FileBrowserActivity;
import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

/**
 * This JVM is device A ("Alice") on its share screen; device B ("Bob") is the app in a child JVM.
 * The methods run in name order and share Bob.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoDevicesTest {

    private static PeerProcess bob;
    /** Bob rebuilds his service after each receipt: this counts the services he has had. */
    private static int bobServices = 1;
    private final DataManager dm = DataManager.getInstance();
    private ActivityController<QuabeFenMainActivity> controller;
    private QuabeFenMainActivity shareScreen;

    @BeforeClass
    public static void discoveryFolder() throws IOException {
        System.setProperty("alljoyn.discovery.dir", Files.createTempDirectory("discovery").toString());
    }

    @AfterClass
    public static void stopBob() {
        bob.exit();
    }

    @Before
    public void openShareScreen() throws IOException {
        Device me = dm.getMyDevice();
        me.setName("Alice");
        dm.updateDevice(me);
        if (bob == null) {
            bob = new PeerProcess("Bob", System.getProperty("alljoyn.discovery.dir"));
        }
        controller = Robolectric.buildActivity(QuabeFenMainActivity.class).setup();
        shareScreen = controller.get();
        assertTrue(await(() -> SharingInitiator.getInstance().serviceReady()));
    }

    @After
    public void closeShareScreen() {
        System.clearProperty("alljoyn.filetransfer.chunkDelayMs");
        controller.pause().stop().destroy();
    }

    private GridView gridView() {
        return shareScreen.findViewById(R.id.devices_gridview);
    }

    private Device gridDevice(String name) {
        ListAdapter grid = gridView().getAdapter();
        for (int i = 0; i < grid.getCount(); i++) {
            Device d = (Device) grid.getItem(i);
            if (name.equals(d.getName())) {
                return d;
            }
        }
        return null;
    }

    /** Pulls the device panel up, which opens the group, and waits for Bob's current service in the grid. */
    private Device sendingModeWithBob() throws IOException {
        String bus = bob.ask("bus " + bobServices);
        shareScreen.findViewById(R.id.up_down_btn).performClick();
        assertTrue(await(() -> gridDevice("Bob") != null && ConnectionMapping.getInstance().getConnection(gridDevice("Bob").getUuid()) != null
                && bus.equals(ConnectionMapping.getInstance().getConnection(gridDevice("Bob").getUuid()).getPeerId())));
        return gridDevice("Bob");
    }

    /** Bob received a unit, after which he rebuilds his service. */
    private static void bobReceived() throws IOException {
        assertEquals("FINISHED", bob.ask("wait FINISHED"));
        bobServices++;
    }

    /** Picks files with the given contents, selects Bob in the grid and shares; returns the new unit. */
    private TransferUnit shareWithBob(String... contents) throws IOException {
        ArrayList<TypedFile> files = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "f" + i + ".txt");
            Files.write(f.toPath(), contents[i].getBytes(StandardCharsets.UTF_8));
            files.add(new TypedFile(f));
        }
        shareScreen.getFragmentManager().findFragmentById(R.id.content_share)
                .onActivityResult(FileBrowserActivity.FILE_BROWSER_RESULT, Activity.RESULT_OK, new Intent().putExtra("FILES", files));
        ListAdapter grid = gridView().getAdapter();
        for (int i = 0; i < grid.getCount(); i++) {
            if ("Bob".equals(((Device) grid.getItem(i)).getName())) {
                grid.getView(i, null, gridView()).findViewById(R.id.profile_img).performClick();
            }
        }
        final int before = dm.getOutgoingTransferUnits().size();
        shareScreen.findViewById(R.id.share_btn).performClick();
        assertTrue(await(() -> dm.getOutgoingTransferUnits().size() > before));
        List<TransferUnit> units = dm.getOutgoingTransferUnits();
        return units.get(units.size() - 1);
    }

    /** Three megabytes of random letters: a zip of some 30 chunks, which take 200 ms each. */
    private static String bigContent() {
        System.setProperty("alljoyn.filetransfer.chunkDelayMs", "200");
        StringBuilder sb = new StringBuilder();
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 3 * 1024 * 1024; i++) {
            sb.append((char) ('a' + random.nextInt(26)));
        }
        return sb.toString();
    }

    private static boolean ends(Transfer t, Transfer.FILETRANSFER_STATE state) {
        return await(() -> {
            t.refresh();
            return t.getStatus() != null && t.getStatus() == state.getValue();
        });
    }

    private boolean allDoneShown() {
        return await(() -> shareScreen.findViewById(R.id.all_done_btn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void a_devicesFindEachOtherAndTheProfilePictureTravels() throws IOException {
        String checksum = bob.ask("picture");
        Device b = sendingModeWithBob();

        assertEquals(1, gridView().getAdapter().getCount());
        assertEquals("Alice", bob.ask("hosts Alice"));
        assertTrue(await(() -> checksum.equals(dm.getDevice(b.getUuid()).getProfileImageCheckSum())));
        assertTrue(dm.getDevice(b.getUuid()).getProfileImageFile().exists());
    }

    @Test
    public void b_sharedFilesArriveWithProgressOnBothSides() throws IOException {
        final List<Long> progress = new ArrayList<>();
        int reporter = SharingInitiator.getInstance().registerOutgoingProgressReporter(new ProgressAdapter() {
            @Override
            public void transferProgressUpdate(Transfer transfer, long sent, long total) {
                progress.add(total - sent);
            }
        });
        Device b = sendingModeWithBob();
        TransferUnit tu = shareWithBob("hello", "world!");

        assertEquals("Alice|is sending 2 files|f0.txt|f1.txt", bob.ask("open"));
        bob.ask("click accept");
        bobReceived();
        assertEquals("f0.txt=5,f1.txt=6", bob.ask("files"));
        assertTrue(bob.ask("screen").endsWith("|100%"));
        assertTrue(bob.ask("received").contains(tu.getHash()));

        assertTrue(ends(dm.getTransfer(b, tu), Transfer.FILETRANSFER_STATE.FINISHED));
        assertTrue(await(() -> progress.contains(0L)));
        assertTrue(allDoneShown());
        assertTrue(dm.getSentTransferUnits().contains(tu));
        SharingInitiator.getInstance().unregisterOutgoingProgressReporter(reporter);
    }

    @Test
    public void c_aSecondShareArrivesAfterBobRebuiltHisService() throws IOException {
        Device b = sendingModeWithBob();
        TransferUnit tu = shareWithBob("again");

        assertEquals("Alice|is sending 1 file|f0.txt", bob.ask("open"));
        bob.ask("click accept");
        bobReceived();
        assertEquals("f0.txt=5", bob.ask("files"));
        assertTrue(ends(dm.getTransfer(b, tu), Transfer.FILETRANSFER_STATE.FINISHED));
    }

    @Test
    public void d_acceptingSomeDeclinesTheRestOnBothSides() throws IOException {
        Device b = sendingModeWithBob();
        TransferUnit tu = shareWithBob("one", "two", "three");

        bob.ask("open");
        bob.ask("uncheck 1");
        bob.ask("click accept");
        bobReceived();
        assertEquals("f0.txt=3,f2.txt=5", bob.ask("files"));
        assertEquals("f0.txt:FINISHED,f1.txt:DECLINED,f2.txt:FINISHED", bob.ask("statuses"));

        Transfer t = dm.getTransfer(b, tu);
        assertTrue(ends(t, Transfer.FILETRANSFER_STATE.FINISHED));
        assertEquals(1, t.getTransmittablesWithStatus(Transfer.FILETRANSFER_STATE.DECLINED).size());
    }

    @Test
    public void e_aDeclineEndsTheTransferAndCountsBobAsDone() throws IOException {
        Device b = sendingModeWithBob();
        TransferUnit tu = shareWithBob("no thanks");

        bob.ask("open");
        bob.ask("click decline");
        assertEquals("DECLINED", bob.ask("wait DECLINED"));
        assertTrue(ends(dm.getTransfer(b, tu), Transfer.FILETRANSFER_STATE.DECLINED));
        assertTrue(allDoneShown());
    }

    @Test
    public void f_cancellingWhileBobIsAskedCancelsBothSides() throws IOException {
        Device b = sendingModeWithBob();
        TransferUnit tu = shareWithBob("never mind");

        bob.ask("open");
        shadowOf(shareScreen).clickMenuItem(R.id.action_cancel);
        assertEquals("CANCELED", bob.ask("wait CANCELED"));
        assertTrue(bob.ask("screen").startsWith("The transfer was cancelled|"));
        assertTrue(ends(dm.getTransfer(b, tu), Transfer.FILETRANSFER_STATE.CANCELED));
    }

    /** Alice's cancel menu or Bob's decline button stops a big file while Bob receives it. */
    private void cancelWhileBobReceives(boolean byAlice) throws IOException {
        Device b = sendingModeWithBob();
        TransferUnit tu = shareWithBob(bigContent());

        bob.ask("open");
        bob.ask("click accept");
        assertEquals("SENDING", bob.ask("wait SENDING"));
        if (byAlice) {
            shadowOf(shareScreen).clickMenuItem(R.id.action_cancel);
        } else {
            bob.ask("click decline");
        }
        assertEquals("CANCELED", bob.ask("wait CANCELED"));
        assertTrue(ends(dm.getTransfer(b, tu), Transfer.FILETRANSFER_STATE.CANCELED));
        assertEquals("", bob.ask("files"));
    }

    @Test
    public void g_cancellingWhileBobReceivesLeavesNoHalfFile() throws IOException {
        cancelWhileBobReceives(true);
    }

    @Test
    public void h_bobCancellingWhileReceivingCancelsBothSides() throws IOException {
        cancelWhileBobReceives(false);
    }

    @Test
    public void i_leavingSendingModeWithdrawsTheGroup() throws IOException {
        sendingModeWithBob();
        assertEquals("Alice", bob.ask("hosts Alice"));

        shadowOf(shareScreen).clickMenuItem(R.id.action_cancel);
        assertEquals("", bob.ask("hosts "));
    }

    @Test
    public void ia_backTwiceWhileSendingStillHearsOfDevicesLater() throws IOException {
        sendingModeWithBob();
        shareWithBob("back out");
        shareScreen.onBackPressed();
        shareScreen.onBackPressed();
        assertTrue(await(() -> !ConnectionMapping.getInstance().isSendingMode()));

        sendingModeWithBob();
    }

    @Test
    public void j_bobStoppingHisServiceLeavesTheGridAndSharingWithHimFails() throws Exception {
        Device b = sendingModeWithBob();
        bob.ask("stop");
        assertTrue(await(() -> gridDevice("Bob") == null));

        final int before = dm.getOutgoingTransferUnits().size();
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "late.txt");
        Files.write(f.toPath(), "late".getBytes(StandardCharsets.UTF_8));
        SharingInitiator.getInstance().share(Collections.singletonList(new TypedFile(f)), new ArrayList<>(Collections.singletonList(b)));
        assertTrue(await(() -> dm.getOutgoingTransferUnits().size() > before));
        List<TransferUnit> units = dm.getOutgoingTransferUnits();
        assertTrue(ends(dm.getTransfer(b, units.get(units.size() - 1)), Transfer.FILETRANSFER_STATE.FAILED));
    }

    /** A progress reporter that ignores all but what a test overrides. */
    static class ProgressAdapter implements ProgressReporter {
        public void transferWillBegin(Transfer transfer) { }
        public void transferProgressUpdate(Transfer transfer, long sent, long total) { }
        public void transferDidFinish(Transfer transfer) { }
        public void transferWasAnswered(Transfer transfer, boolean accepted) { }
        public void transferWasRequested(Transfer transfer) { }
        public void transferFailed(Transfer transfer) { }
        public void transferWasCanceled(Transfer transfer) { }
        public void transferTimedOut(Transfer transfer) { }
    }
}
