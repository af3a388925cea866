/*
 * A sharing screen: the user picks nearby devices and files, starts a send through
 * SharingInitiator, and follows per-device and overall progress. Device discovery callbacks from
 * the DeviceChooser fill deviceAdapter. Device taps update selectedDevices and the preview list,
 * and file callbacks fill filesToShare. The share button starts the send and switches mode to
 * SHARING, after which the TransferUnitProgressReporter callbacks update device states, the done
 * counter and the animated progress until mode becomes DONE. The mode, the counters and the
 * registration ids are shared by all of these paths. The host activity must implement both
 * listener interfaces, because onAttach casts to them.
 */
package com.allaza.quabefen.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.activities.FileSelectionListener;
import com.allaza.quabefen.adapter.DeviceListAdapter;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;
import com.allaza.quabefen.network.backendinterfaces.exception.ServiceNotReadyException;
import com.allaza.quabefen.network.backendinterfaces.transfer.DeviceChooser;
import com.allaza.quabefen.network.backendinterfaces.transfer.TransferUnitProgressReporter;
import com.allaza.quabefen.utils.Utils;
import com.allaza.quabefen.wifi.ClientScanResult;
import com.allaza.quabefen.wifi.FinishScanListener;
import com.allaza.quabefen.wifi.WifiApManager;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the device selection listener for deviceAdapter, takes file picks from the activity and
 * receives hotspot scan results.
 */
public class ShareFragment extends Fragment implements DeviceListAdapter.DeviceSelectionListener,
        FileSelectionListener, FinishScanListener {



    private static final String SELECTED_DEVICES = "SELECTED_DEVICES";
    private static final String TRANSFER_UNIT_ID = "TRANSFER_UNIT_ID";
    /**
     * Replaced on each onResume with the list SharingInitiator reports.
     */
    private List<Device> connectedDevices = new ArrayList<>();
    /**
     * A set, so selecting the same device twice keeps one entry; the preview list is rebuilt from
     * it on every change.
     */
    private Set<Device> selectedDevices = new HashSet<>();
    /**
     * Replaced by onFilesSelected and appended to by onFileAdded; the share button becomes
     * clickable only when this and selectedDevices are both non-empty.
     */
    private List<TypedFile> filesToShare = new ArrayList<>();
    private ShareWithDevicesListener shareWithDevicesListener;
    private DeviceListAdapter deviceAdapter;
    private DeviceListAdapter selectedDeviceAdapter;
    private ImageButton sharingButton;
    private ImageView upDownBtn;
    private ImageView wifiIconImageView;
    private TextView pullUpInfoTextView;
    private RelativeLayout wifiInfoContainer;
    private TextView wifiInfoTextView;
    private TextView wifiNameTextView;
    /**
     * Id returned by share, or -1 when no reporter is registered; the old reporter is unregistered
     * before each new share.
     */
    private int tuprogressReporterId = -1;
    /**
     * -1 means no transfer unit; onResume registers the reporter again only when both ids are set.
     */
    private long transferUnitId = -1;
    private TransferUnitProgressReporter transferUnitProgressReporter;
    /**
     * -1 means the chooser is not registered; it is registered in onCreate and setInitMode, and
     * removed when sharing starts and in onDestroy.
     */
    private int deviceChooserId = -1;
    private DeviceChooser deviceChooser;
    /**
     * Counts devices whose transfer has ended, in any final state; reset to 0 by setInitMode.
     */
    private int numDoneDevices = 0;
    /**
     * Taken from the selection size when sharing starts and used as the divisor in
     * calcOverallProgress.
     */
    private int numChosenDevices = 0;
    /**
     * Chooses the pull-up text and whether the arrow shows, and gates
     * transferDidFinishForAllDevices.
     */
    private  MODE mode = MODE.DEFAULT;
    private Date lastBackPress = null;
    /**
     * Longest gap, in milliseconds, between two back presses that still counts as a double press.
     */
    private int DOUBLE_PRESS_DIST_MILLISEC = 2000;
    private Button allDoneButton;
    private RelativeLayout progressContainer;
    private LinearLayout progressPlane;
    private FrameLayout secondaryProgress;
    private TextView progressTextView;
    private WifiApManager wifiApManager;
    private BroadcastReceiver wifiReceiver;
    private LayoutModeChangeListener layoutModeChangeListener;
    /**
     * Whether the layout is expanded; each change is passed to the activity through
     * layoutModeChangeListener.
     */
    private boolean fullMode;

    @Override
    public void onFinishScan(ArrayList<ClientScanResult> clients) {

        // Only logs the device of each client the hotspot scan found.
        for (ClientScanResult c : clients) {
            Log.d("HOTSPOT_TEST", "HOTSPOT_TEST CLIENT: " + c.getDevice());
        }

    }

    /**
     * Screen state; getValue gives 0, 1 or 2 in declaration order.
     */
    public enum MODE {
        DEFAULT(0),
        SHARING(1),
        DONE(2);

        private final int mode;

        private MODE(int mode) {
            this.mode = mode;
        }

        public int getValue() {
            return this.mode;
        }
    }

    @Override
    public void onDeviceSelectionChange(boolean selected, Device device) {
        // Example: selecting A, then B, then deselecting A leaves the preview showing only B.
        if (selected) {
            selectedDevices.add(device);
        } else {
            selectedDevices.remove(device);
        }
        selectedDeviceAdapter.setDevicesAndClearSelected(new ArrayList<>(selectedDevices));
        updateShareButton();
        updatePullUpInfo();
    }

    /**
     * If SharingInitiator is not ready, the exception leaves before setInitMode runs, so the
     * screen keeps its state.
     */
    public void cancel() throws ServiceNotReadyException {
        SharingInitiator.getInstance().cancelSending();
        setInitMode();
    }

    public void enableSharing(boolean enable) {
        // Sets only the enabled flag; the background and clickable state come from
        // updateShareButton.
        updateSharingBtn(enable);
    }

    private void updateSharingBtn(boolean sharingEnabled) {
        sharingButton.setEnabled(sharingEnabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both callback objects must exist before registration, since registerDeviceChooser
        // receives deviceChooser.
        initProgressReporter();
        initDeviceChooser();
        // The instance is kept across configuration changes, so the ids, counters and selection
        // survive; the -1 check skips registering when an id is already held.
        setRetainInstance(true);
        if (deviceChooserId == -1) {
            deviceChooserId = SharingInitiator.getInstance().registerDeviceChooser(deviceChooser);
        }
    }

    private void showSharingButton(boolean show) {
        // Showing the share button also hides the done button and progress bar; hiding it leaves
        // them untouched.
        if (show) {
            sharingButton.setVisibility(View.VISIBLE);
            allDoneButton.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.INVISIBLE);
        } else {
            sharingButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        connectedDevices = SharingInitiator.getInstance().getConnectedDevices();

        // Replaces the list given to the adapter in onCreateView with the current one.
        deviceAdapter.setDevices(connectedDevices);

        if (tuprogressReporterId != -1 && transferUnitId != -1) {
            SharingInitiator.getInstance().registerTransferUnitProgressReporter(transferUnitProgressReporter, DataManager.getInstance().getTransferUnit(transferUnitId));

        }
        // A new receiver on each resume, paired with the unregister in onPause.
        wifiReceiver = new WifiReceiver();
        getActivity().registerReceiver(wifiReceiver, new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /**
     * Puts the screen back into DEFAULT. It registers the device chooser again if sharing had
     * unregistered it, clears both device lists, the selection and the counters, and draws the
     * progress at 0 before showing the share button again.
     */
    private void setInitMode() {
        if (deviceChooserId == -1) {
            deviceChooserId = SharingInitiator.getInstance().registerDeviceChooser(deviceChooser);
        }
        mode = MODE.DEFAULT;
        deviceAdapter.clear();
        deviceAdapter.setSharingMode(false);
        selectedDeviceAdapter.clear();
        selectedDevices.clear();
        numDoneDevices = 0;
        numChosenDevices = 0;
        // With both counters at 0, calcOverallProgress returns 0, so the plane goes back to the
        // start and the text reads 0%.
        updateOverallProgress(0);
        // Collapses the layout and tells the activity.
        setFullMode(false);
        showSharingButton(true);
        updatePullUpInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause that comes before any resume.
        if (wifiReceiver != null) {
            getActivity().unregisterReceiver(wifiReceiver);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops discovery callbacks into this fragment; resetting the id lets a later setInitMode
        // register it again.
        if (deviceChooserId != -1) {
            SharingInitiator.getInstance().unregisterDeviceChooser(deviceChooserId);
            deviceChooserId = -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share, container, false);

        GridView availableDevicesListView = (GridView) v.findViewById(R.id.devices_gridview);

        // Starts from ConnectionMapping's list; onResume then swaps in SharingInitiator's list.
        deviceAdapter = new DeviceListAdapter(getActivity(), R.layout.device, ConnectionMapping
                .getInstance().getConnectedDevices(), this);
        deviceAdapter.setSelectedDevices(selectedDevices);
        availableDevicesListView.setAdapter(deviceAdapter);

        HListView selectedDevicesListView = (HListView) v.findViewById(R.id.selected_devices_listview);
        // A null listener, so preview items report no selection changes.
        selectedDeviceAdapter = new DeviceListAdapter(getActivity(), R.layout.device_preview, new ArrayList<>(selectedDevices), null);
        selectedDevicesListView.setAdapter(selectedDeviceAdapter);
        selectedDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a preview item expands or collapses, like the arrow.
                onUpDownClick(view);
            }
        });
        sharingButton = (ImageButton) v.findViewById(R.id.share_btn);
        sharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity hears of the share first; if share then throws
                // ServiceNotReadyException, mode stays DEFAULT and the chooser stays registered.
                shareWithDevicesListener.onShareWithDevices(new ArrayList<>(selectedDevices));
                try {
                    if (tuprogressReporterId != -1) {
                        SharingInitiator.getInstance().unregisterTransferUnitProgressReporter(tuprogressReporterId);
                    }
                    tuprogressReporterId = SharingInitiator.getInstance().share(filesToShare, new ArrayList<>(selectedDevices), transferUnitProgressReporter);
                    mode = MODE.SHARING;
                    updatePullUpInfo();
                    // selectedDevices itself is not cleared here, only the preview list, so the
                    // count and the set stay in step.
                    numChosenDevices = selectedDevices.size();
                    selectedDeviceAdapter.clear();
                    // Device discovery updates stop while sending. setInitMode registers the
                    // chooser again when the screen goes back to DEFAULT.
                    if (deviceChooserId != -1) {
                        SharingInitiator.getInstance().unregisterDeviceChooser(deviceChooserId);
                        deviceChooserId = -1;
                    }
                    deviceAdapter.setSharingMode(true);
                } catch (ServiceNotReadyException e) {
                    e.printStackTrace();
                }
            }
        });

        // The button starts disabled until enableSharing turns it on.
        updateSharingBtn(false);

        upDownBtn = (ImageView) v.findViewById(R.id.up_down_btn);

        pullUpInfoTextView = (TextView) v.findViewById(R.id.pull_up_info_text_view);
        updatePullUpInfo();

        wifiInfoContainer = (RelativeLayout) v.findViewById(R.id.wifi_info_container);
        wifiInfoTextView = (TextView) v.findViewById(R.id.wifi_info_text_view);
        wifiIconImageView = (ImageView) v.findViewById(R.id.wifi_icon);
        wifiNameTextView = (TextView) v.findViewById(R.id.wifi_name);

        // Needs deviceAdapter, so it runs only after the adapter is built.
        updateWifiInfo();

        allDoneButton = (Button) v.findViewById(R.id.all_done_btn);
        allDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SharingInitiator.getInstance().cancelSending();
                    // Sending is canceled first, then the state is reset, which restores the
                    // chooser.
                    setInitMode();
                } catch (ServiceNotReadyException e) {
                    e.printStackTrace();
                }
            }
        });

        progressContainer = (RelativeLayout) v.findViewById(R.id.progress_container);
        progressPlane = (LinearLayout) v.findViewById(R.id.progress_plane);
        secondaryProgress = (FrameLayout) v.findViewById(R.id.progress_secondary);
        progressTextView = (TextView) v.findViewById(R.id.progress_text_view);

        return v;
    }

    /**
     * Toggles the layout; when it ends up expanded, sending mode is started unless
     * SharingInitiator already reports it. The outer catch covers isSendingMode and the inner one
     * covers startSendingMode.
     */
    public void onUpDownClick(View v) {
        setFullMode(!fullMode);
        updatePullUpInfo();
        try {
            if (isFullMode()) {
                if (!SharingInitiator.getInstance().isSendingMode()) {
                    try {
                        SharingInitiator.getInstance().startSendingMode();
                    } catch (ServiceNotReadyException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (ServiceNotReadyException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A ClassCastException here means the activity lacks one of the two listener interfaces.
        shareWithDevicesListener = (ShareWithDevicesListener) activity;
        layoutModeChangeListener = (LayoutModeChangeListener)activity;
    }

    public boolean isFullMode() {
        return fullMode;
    }

    /**
     * Rotates the arrow 180 degrees when expanded; it needs both the views from onCreateView and
     * the listener from onAttach.
     */
    public void setFullMode(boolean fullMode) {
        this.fullMode = fullMode;
        upDownBtn.setRotation(fullMode?180:0);
        layoutModeChangeListener.onLayoutModeChange(this.fullMode);
    }

    @Override
    public void onFilesSelected(ArrayList<TypedFile> files) {
        // Copies the list, so later onFileAdded calls do not change the caller's list.
        filesToShare = new ArrayList<>(files);
        updateShareButton();
    }

    @Override
    public void onFileAdded(TypedFile file) {
        filesToShare.add(file);
        updateShareButton();
    }

    /**
     * Uses the background and clickable flag, not enabled, which stays under enableSharing.
     */
    private void updateShareButton() {

        if (filesToShare.size() > 0 && selectedDevices.size() > 0) {
            sharingButton.setBackgroundResource(R.drawable.share_button_background_enabled);
            sharingButton.setClickable(true);
        } else {
            sharingButton.setBackgroundResource(R.drawable.share_button_background_disabled);
            sharingButton.setClickable(false);
        }

    }

    private void updateWifiInfo() {

        // The hint shows only when no device is listed; a null SSID from Utils.getCurrentSsid
        // picks the no-wifi icon and the not-connected message.
        if (deviceAdapter.getCount() > 0) {
            wifiInfoContainer.setVisibility(View.GONE);
        } else {
            wifiInfoContainer.setVisibility(View.VISIBLE);
            String wifiName = Utils.getCurrentSsid(getActivity());
            wifiNameTextView.setText(wifiName);
            wifiIconImageView.setImageResource(wifiName != null?R.drawable.icon_wifi_large:R.drawable.icon_no_wifi_large);
            if(wifiName!=null) {
                wifiInfoTextView.setText("Don't see any devices? \nMake sure you are on the same wifi network:");
            }
            else {
                wifiInfoTextView.setText("You are not connected to a wifi network.\n" +
                        "Please connect to the same network as the person you want to share with!");
            }
        }
    }

    /**
     * In SHARING and DONE the arrow is hidden. In DEFAULT the hint shows only while nothing is
     * selected, and its text depends on fullMode.
     */
    private void updatePullUpInfo() {

        switch (mode) {
            case SHARING: {
                pullUpInfoTextView.setVisibility(View.VISIBLE);
                pullUpInfoTextView.setText(R.string.sending);
                upDownBtn.setVisibility(View.GONE);
                break;
            }
            case DONE: {
                pullUpInfoTextView.setVisibility(View.VISIBLE);
                pullUpInfoTextView.setText(R.string.done);
                upDownBtn.setVisibility(View.GONE);
                break;
            }
            default: {
                if (selectedDevices.size() > 0) {
                    pullUpInfoTextView.setVisibility(View.GONE);
                } else {
                    pullUpInfoTextView.setVisibility(View.VISIBLE);
                    if(fullMode) {
                        pullUpInfoTextView.setText(R.string.select_devices);
                    }
                    else {
                        pullUpInfoTextView.setText(R.string.tap_for_sending);
                    }
                }
                upDownBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true when the activity may handle back itself. Example while sending: a press at 0
     * ms shows the toast and returns false, a press at 1500 ms cancels and resets, while a press
     * at 2500 ms is treated as a first press again. If the service is not ready, back is allowed.
     */
    public boolean allowBackPressed() {
        boolean allowBack = false;
        Date now = new Date();
        try {
            if (SharingInitiator.getInstance().isSendingMode()) {
                // while sending, a second back press within the interval cancels the transfer
                if (lastBackPress == null || now.getTime() - lastBackPress.getTime() > DOUBLE_PRESS_DIST_MILLISEC) {
                    Toast.makeText(getActivity(), R.string.press_back_to_cancel, Toast.LENGTH_SHORT).show();
                    lastBackPress = now;
                } else {
                    SharingInitiator.getInstance().cancelSending();
                    setFullMode(false);
                    setInitMode();
                }
            } else {
                allowBack = true;
            }
        } catch (ServiceNotReadyException e) {
            e.printStackTrace();
            lastBackPress = now;
            allowBack = true;
        }
        return allowBack;
    }

    private void initProgressReporter() {
        // Final states (failed, canceled, declined, timed out) mark the device with true and count
        // it as done.
        transferUnitProgressReporter = new TransferUnitProgressReporter() {
            @Override
            public void transferFailed(Transfer transfer) {
                deviceAdapter.updateTransferStateForDevice(transfer.getDevice(), Transfer.FILETRANSFER_STATE.FAILED, true);
                updateProgressOnDeviceDone();

            }

            @Override
            public void transferWasCanceled(Transfer transfer) {
                deviceAdapter.updateTransferStateForDevice(transfer.getDevice(), Transfer.FILETRANSFER_STATE.CANCELED, true);
                updateProgressOnDeviceDone();
            }

            @Override
            public void transferWillBegin(Transfer transfer) {
                deviceAdapter.updateTransferStateForDevice(transfer.getDevice(), Transfer.FILETRANSFER_STATE.SENDING, false);
            }

            @Override
            public void transferDidFinish(Transfer transfer) {
                // Does not count the device; that count comes from transferProgressUpdate reaching
                // 1.0.
                deviceAdapter.updateTransferStateForDevice(transfer.getDevice(), Transfer.FILETRANSFER_STATE.FINISHED, true);
                showSharingButton(false);
            }

            @Override
            public void transferWasAnswered(Transfer transfer, boolean accepted) {
                Device device = transfer.getDevice();
                if (accepted) {
                    deviceAdapter.updateTransferStateForDevice(device, Transfer.FILETRANSFER_STATE.ACCEPTED, false);
                } else {
                    deviceAdapter.updateTransferStateForDevice(device, Transfer.FILETRANSFER_STATE.DECLINED, true);
                    updateProgressOnDeviceDone();
                }
            }

            @Override
            public void transferTimedOut(Transfer transfer) {
                deviceAdapter.updateTransferStateForDevice(transfer.getDevice(), Transfer.FILETRANSFER_STATE.FAILED, true);
                updateProgressOnDeviceDone();
            }

            @Override
            public void transferWasRequested(Transfer transfer) {
                deviceAdapter.updateTransferStateForDevice(transfer.getDevice(), Transfer.FILETRANSFER_STATE.REQUESTED, false);
                // The first request hides the share button and shows the progress bar.
                showSharingButton(false);
                progressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void transferProgressUpdate(Transfer transfer, long bytesTransferred, long totalBytes) {

                // Example: 512 of 2048 bytes gives 0.25; with 2 devices chosen and 1 done, the
                // overall progress is 0.5 + 0.125 = 0.625.
                float progress = (float) bytesTransferred / (float) totalBytes;
                if (progress >= 1.0f) {
                    updateProgressOnDeviceDone();
                }
                else {
                    updateOverallProgress(progress);
                }

                deviceAdapter.updateProgress(transfer.getDevice(), progress);
            }

            @Override
            public void transferSendingProgressUpdate(long bytesTransferred, long totalBytes) {
            }

            @Override
            public void transferDidFinishForAllDevices(List<Transfer> transfer) {
                // Only acts while SHARING, so a late callback after a reset does not show the done
                // state.
                if (mode == MODE.SHARING) {
                    progressContainer.setVisibility(View.GONE);
                    allDoneButton.setVisibility(View.VISIBLE);
                    mode = MODE.DONE;
                    updatePullUpInfo();
                }
            }
        };
    }

    /**
     * The done devices plus the current device's fraction, each divided by the chosen count;
     * returns 0 when no devices were chosen, which avoids a division by zero.
     */
    private float calcOverallProgress(float progressCurrentDevice) {
        float progress = 0;
        if (numChosenDevices > 0) {
            progress = (float) numDoneDevices / numChosenDevices + progressCurrentDevice / numChosenDevices;
        }
        return  progress;
    }

    private void updateProgressOnDeviceDone() {
        numDoneDevices++;
        updateOverallProgress(0);
    }

    /**
     * The plane moves from 0 up to the container width minus its own width. Example: width 1000,
     * plane 100 and progress 0.625 give 562.5. The secondary bar sits half a plane further at
     * 612.5, and the text reads 62%.
     */
    private void updateOverallProgress(float progressCurrentDevice) {
        float overallprogress = calcOverallProgress(progressCurrentDevice);
        float planeXTranslation = overallprogress*(progressContainer.getWidth()-progressPlane.getWidth());
        // Animates from the current translation, so repeated updates continue smoothly from where
        // the plane is.
        ObjectAnimator planeAnimation = ObjectAnimator.ofFloat(progressPlane, "translationX", progressPlane.getTranslationX(), planeXTranslation);
        planeAnimation.start();

        float secondaryProgressXTranslation = planeXTranslation + ((float)progressPlane.getWidth()/2);
        ObjectAnimator secondaryProgressAnimation = ObjectAnimator.ofFloat(secondaryProgress, "translationX", secondaryProgress.getTranslationX(), secondaryProgressXTranslation);
        secondaryProgressAnimation.start();
        progressTextView.setText(((int)(overallprogress*100)) + "%");

    }

    private void initDeviceChooser() {
        deviceChooser = new DeviceChooser() {
            @Override
            public void onDeviceAdded(Device device) {
                // Adding and removing refresh the wifi hint because it depends on the device
                // count; an update leaves the count unchanged.
                deviceAdapter.add(device);
                updateWifiInfo();

            }

            @Override
            public void onDeviceRemoved(Device device) {
                deviceAdapter.remove(device);
                updateWifiInfo();
            }

            @Override
            public void onDeviceUpdated(Device device) {
                deviceAdapter.updateDevice(device);
            }
        };
    }

    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Runs on every wifi state change while registered between onResume and onPause.
            updateWifiInfo();

        }
    }

    /**
     * Implemented by the host activity; it gets a copy of the selection when the share button is
     * tapped.
     */
    public interface ShareWithDevicesListener {
        public void onShareWithDevices(ArrayList<Device> devices);
    }

    /**
     * Implemented by the host activity; it is called on every setFullMode, even when the value is
     * unchanged.
     */
    public interface LayoutModeChangeListener {
        public void onLayoutModeChange(boolean fullMode);
    }

}
