package com.allaza.quabefen.network;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allaza.quabefen.TestQuabeFenApplication;
import com.allaza.quabefen.activities.QuabeFenMainActivity;
import com.allaza.quabefen.activities.ReceiveTransmissionActivity;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.FileHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.TransferUnit;

/**
 * A second device for the network tests: the app in a child JVM, showing its share screen, driven
 * by one command per line on stdin and answering each with one line ">> answer" on stdout.
 */
public class Peer {

    public static void main(String[] args) {
        JUnitCore.runClasses(Run.class);
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private ReceiveTransmissionActivity receiveScreen;
        private Transfer incoming;

        @Test
        public void serve() throws Exception {
            final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        commands.add(line);
                    }
                } catch (IOException ignored) {
                }
                commands.add("exit");
            });
            reader.setDaemon(true);
            reader.start();

            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Device me = DataManager.getInstance().getMyDevice();
            me.setName(System.getProperty("peer.name"));
            DataManager.getInstance().updateDevice(me);
            Robolectric.buildActivity(QuabeFenMainActivity.class).setup();
            while (!SharingInitiator.getInstance().serviceReady()) {
                idle();
            }
            answer("ready");

            for (String command; !"exit".equals(command = next(commands)); ) {
                try {
                    answer(execute(command.split(" ", 2)));
                } catch (Exception e) {
                    e.printStackTrace();
                    answer("error " + e);
                }
            }
        }

        private static void idle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }

        /** Runs the main looper until the answer is the expected one or 60 s have passed. */
        private static void waitFor(String expected, Supplier<String> answer) {
            long end = System.currentTimeMillis() + 60000;
            while (!expected.equals(answer.get()) && System.currentTimeMillis() < end) {
                idle();
            }
        }

        private static String next(BlockingQueue<String> commands) throws InterruptedException {
            String command;
            while ((command = commands.poll(20, TimeUnit.MILLISECONDS)) == null) {
                idle();
            }
            return command;
        }

        private static void answer(String text) {
            System.out.println(">> " + text);
            System.out.flush();
        }

        private String execute(String[] command) throws Exception {
            DataManager dm = DataManager.getInstance();
            switch (command[0]) {
                case "picture":
                    Device me = dm.getMyDevice();
                    Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                    picture.eraseColor(0xFF22AA55);
                    try (FileOutputStream out = new FileOutputStream(me.getProfileImageFile())) {
                        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    me.setLastPictureChange(new Date());
                    me.encodeProfileImageUpdateChecksum();
                    me.update();
                    return me.getProfileImageCheckSum();
                case "hosts":
                    // waits for the expected names: a host's name follows its group
                    waitFor(command[1], Run::hosts);
                    return hosts();
                case "open":
                    return openReceiveScreen();
                case "uncheck":
                    ListView list = receiveScreen.findViewById(R.id.listview);
                    int position = Integer.parseInt(command[1]);
                    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                    return "ok";
                case "click":
                    receiveScreen.findViewById(command[1].equals("accept") ? R.id.btn_accept : R.id.btn_decline).performClick();
                    return "ok";
                case "wait":
                    dm.getTransfer(incoming.getId()).resetTransferTransmittableStatusList();
                    waitFor(command[1], this::state);
                    idle();
                    return state();
                case "statuses":
                    TreeSet<String> statuses = new TreeSet<>();
                    for (TransferTransmittableStatus tts : dm.getTransfer(incoming.getId()).getTransferTransmittableStatusList()) {
                        statuses.add(tts.getName() + ":" + Transfer.FILETRANSFER_STATE.values()[tts.getStatus()]);
                    }
                    return String.join(",", statuses);
                case "screen":
                    return text(receiveScreen, R.id.progress_info_text_view) + "|" + text(receiveScreen, R.id.progress_text_view);
                case "files":
                    return files();
                case "received":
                    List<String> units = new ArrayList<>();
                    for (TransferUnit tu : dm.getReceivedTransferUnits()) {
                        units.add(tu.getHash());
                    }
                    return String.join(",", units);
                case "bus":
                    // the bus of the given service: services are rebuilt after each receipt
                    while (TestQuabeFenApplication.servicesCreated < Integer.parseInt(command[1])
                            || !SharingInitiator.getInstance().serviceReady()) {
                        idle();
                    }
                    Object service = ReflectionHelpers.getField(SharingInitiator.getInstance(), "quabeFenService");
                    GroupManagerHandler groups = ReflectionHelpers.getField(service, "groupMgr");
                    return groups.getPeerGroupManagerWrapper().getBus().getUniqueName();
                case "stop":
                    SharingInitiator.getInstance().stopQuabeFenService();
                    return "ok";
                default:
                    return "unknown " + command[0];
            }
        }

        private String openReceiveScreen() {
            Intent intent = null;
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (started != null && started.getComponent() != null
                        && ReceiveTransmissionActivity.class.getName().equals(started.getComponent().getClassName())) {
                    intent = started;
                    break;
                }
                idle();
            }
            if (intent == null) {
                return "none";
            }
            incoming = (Transfer) intent.getSerializableExtra(Constants.TRANSFER);
            receiveScreen = Robolectric.buildActivity(ReceiveTransmissionActivity.class, intent).setup().get();
            idle();
            StringBuilder sb = new StringBuilder(text(receiveScreen, R.id.sender_name_textview) + "|" + text(receiveScreen, R.id.files_count_view));
            ListView list = receiveScreen.findViewById(R.id.listview);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                sb.append("|").append(text(adapter.getView(i, null, list), R.id.filename));
            }
            return sb.toString();
        }

        private static String hosts() {
            List<String> names = new ArrayList<>();
            for (Device d : SharingInitiator.getInstance().getConnectedDevices()) {
                names.add(d.getName());
            }
            return String.join(",", names);
        }

        private String state() {
            Integer status = DataManager.getInstance().getTransfer(incoming.getId()).getStatus();
            return status == null ? "NONE" : Transfer.FILETRANSFER_STATE.values()[status].name();
        }

        /** The unpacked files of the incoming unit, and what else lies in the download folder. */
        private String files() {
            TreeSet<String> found = new TreeSet<>();
            Transfer t = DataManager.getInstance().getTransfer(incoming.getId());
            t.resetTransferTransmittableStatusList();
            for (TransferTransmittableStatus tts : t.getTransferTransmittableStatusList()) {
                File f = new File(tts.getAbsolutePath());
                if (f.isFile() && f.getParentFile().equals(FileHelper.createDownloadFolder(incoming.getTransferUnit().getName()))) {
                    found.add(f.getName() + "=" + f.length());
                }
            }
            File[] others = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
            for (File f : others == null ? new File[0] : others) {
                if (f.isFile()) {
                    found.add("loose:" + f.getName());
                }
            }
            return String.join(",", found);
        }

        private static String text(Activity activity, int id) {
            return text(activity.getWindow().getDecorView(), id);
        }

        private static String text(View view, int id) {
            return String.valueOf(((TextView) view.findViewById(id)).getText());
        }
    }
}
