/*
 * Hosts the main share screen: a file picker fragment and a device share fragment, linked through
 * file-selection callbacks. Files chosen in the picker are collected here, enable sharing once
 * there is at least one, and start a background task that blurs a snapshot of the picker view to
 * show behind the device panel. When the share fragment switches layout mode, the device panel
 * slides up or down and the blurred image fades in or out. Sending-mode callbacks from
 * SharingInitiator, registered from resume to pause, lock the drawer and swap the cancel and
 * emit-signal menu items. Incoming send intents and re-share requests are handed to the picker at
 * creation.
 */
package com.allaza.quabefen.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.fragments.FilePickerFragment;
import com.allaza.quabefen.fragments.ShareFragment;
import com.allaza.quabefen.navigation.QuabeFenNavigationActivity;
import com.allaza.quabefen.navigation.QuabeFenNavigationConfig;
import com.allaza.quabefen.navigation.NavigationConfig;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;
import com.allaza.quabefen.network.backendinterfaces.exception.ServiceNotReadyException;
import com.allaza.quabefen.network.backendinterfaces.transfer.SendingModeListener;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.Utils;
import com.allaza.quabefen.views.RelativeLayoutWithAnimationEndEvent;

import java.util.ArrayList;

public class QuabeFenMainActivity extends QuabeFenNavigationActivity implements FileSelectionListener, ShareFragment.ShareWithDevicesListener, ShareFragment.LayoutModeChangeListener, FilePickerFragment.OnViewCompleteListener, RelativeLayoutWithAnimationEndEvent.AnimationEndListener, SendingModeListener {
    /**
     * Bundle keys for the chosen files and devices; each list is written only when it is
     * non-empty.
     */
    private static final String SELECTED_FILES = "SELECTED_FILES";
    private static final String SELECTED_DEVICES = "SELECTED_DEVICES";
    private static final int ANIM_DURATION = 400;
    private final SharingInitiator si = SharingInitiator.getInstance();
    /**
     * Files chosen for sharing; onFilesSelected replaces it with a copy and onFileAdded appends to
     * it.
     */
    private ArrayList<TypedFile> filesToShare = new ArrayList<>();
    /**
     * Devices chosen in the share fragment, restored from saved state when present and cleared on
     * cancel.
     */
    private ArrayList<Device> devicesToShare = new ArrayList<>();
    /**
     * Id from SharingInitiator's registration, used to unregister in onPause.
     */
    private int sendModeListenerId = -1;
    private RelativeLayout fullModeLayout;
    private ShareFragment mShareFgmt;
    private FilePickerFragment mFileSelectFgmt;
    private ImageView blurImage;
    private RelativeLayoutWithAnimationEndEvent fragmentDevicesLayout;
    private View shareFgmtView;
    private int deviceChooserId;

    @Override
    protected NavigationConfig initNavigationConfig() {
        // Supplies the layout that holds both fragments, the device panel and the blur image.
        return new QuabeFenNavigationConfig(this, R.layout.activity_any_share_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fragments are found by container id, so the layout must declare them.
        mShareFgmt = (ShareFragment) getFragmentManager()
                .findFragmentById(R.id.content_users);
        mFileSelectFgmt = (FilePickerFragment) getFragmentManager().findFragmentById(R.id.content_share);
        // Only the device list is read back here, and it is present only when it was non-empty at
        // save time.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_DEVICES)) {
            devicesToShare = (ArrayList<Device>) savedInstanceState.getSerializable(SELECTED_DEVICES);
        }
        // The picker reports its selections both to the share fragment and to this activity.
        mFileSelectFgmt.addFileSelectionListener(mShareFgmt);
        mFileSelectFgmt.addFileSelectionListener(this);
        blurImage = (ImageView) findViewById(R.id.blur_image);
        shareFgmtView = findViewById(R.id.content_share);

        getFragmentViews();
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Send intents from other apps and this app's own re-share action both go to the
                // picker to preselect files; any other action, such as a plain launch, adds
                // nothing.
                if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                    mFileSelectFgmt.handleSendData(intent);
                } else if (action.equals(Constants.ACTION_SHARE_AGAIN)) {
                    mFileSelectFgmt.handleShareAgainData(intent);
                }
            }
        }
    }

    private void getFragmentViews() {
        fragmentDevicesLayout = (RelativeLayoutWithAnimationEndEvent) findViewById(R.id.fragment_devices_layout2);
        fragmentDevicesLayout.setOnAnimationEndListener(this);
        fullModeLayout = (RelativeLayout) findViewById(R.id.full_mode_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered on each pause, so sending-mode changes arrive
        // only while the activity is in the foreground.
        sendModeListenerId = SharingInitiator.getInstance().registerSendingModeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharingInitiator.getInstance().unregisterSendingModeListener(sendModeListenerId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (filesToShare != null && filesToShare.size() > 0) {
            outState.putSerializable(SELECTED_FILES, filesToShare);
        }

        if (devicesToShare != null && devicesToShare.size() > 0) {
            outState.putSerializable(SELECTED_DEVICES, devicesToShare);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.any_share_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem cancel = menu.findItem(R.id.action_cancel);
        MenuItem emitSignal = menu.findItem(R.id.action_emit_signal);
        try {
            // If the service is not ready, the menu falls back to the non-sending layout, with
            // cancel hidden and emit signal shown.
            adaptMenuItems(SharingInitiator.getInstance().isSendingMode(), cancel, emitSignal);
        } catch (ServiceNotReadyException e) {
            adaptMenuItems(false, cancel, emitSignal);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Keeps the two items mutually exclusive: cancel is visible and enabled only in sending mode,
     * and emit signal only outside it.
     */
    private void adaptMenuItems(boolean sendingMode, MenuItem cancel, MenuItem emitSignal) {
        cancel.setVisible(sendingMode);
        cancel.setEnabled(sendingMode);
        emitSignal.setVisible(!sendingMode);
        emitSignal.setEnabled(!sendingMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_cancel) {
            try {
                // The chosen devices are cleared before the cancel call, so they are gone even if
                // the fragment throws ServiceNotReadyException.
                devicesToShare.clear();
                mShareFgmt.cancel();
            } catch (ServiceNotReadyException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.action_emit_signal) {
            mFileSelectFgmt.refreshService();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilesSelected(ArrayList<TypedFile> files) {
        // Copying the list means later onFileAdded calls change only this activity's list, not the
        // caller's.
        filesToShare = new ArrayList<>(files);
        updateSharingOption();
        // The blurred snapshot is rebuilt after every change so the background matches the current
        // picker view.
        new BlurBackgroundTask().execute();
    }

    @Override
    public void onFileAdded(TypedFile file) {
        filesToShare.add(file);
        updateSharingOption();
        new BlurBackgroundTask().execute();
    }

    private void updateSharingOption() {
        if (filesToShare.size() > 0) {
            mShareFgmt.enableSharing(true);
        } else {
            mShareFgmt.enableSharing(false);
        }
    }

    @Override
    public void onShareWithDevices(ArrayList<Device> devices) {
        // Keeps the caller's list itself rather than a copy; this is the list cleared on cancel
        // and saved in onSaveInstanceState.
        devicesToShare = devices;
    }

    @Override
    public void onLayoutModeChange(boolean fullMode) {
        animateLayoutModeChange(fullMode);
    }

    /**
     * Full mode slides the device panel up with an overshoot tension of 0.8 over ANIM_DURATION,
     * 400 ms, shows the full-mode layout at once and fades the blur in; leaving full mode slides
     * the panel down and fades the blur out, and onAnimationEnd hides the full-mode layout
     * afterwards.
     */
    public void animateLayoutModeChange(boolean fullMode) {

        if (fullMode) {
            Animation animationUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            animationUp.setDuration(ANIM_DURATION);
            animationUp.setInterpolator(new OvershootInterpolator(0.8f));
            fragmentDevicesLayout.startAnimation(animationUp);
            fullModeLayout.setVisibility(View.VISIBLE);
            showBlurBackground();
        } else {
            Animation animationDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            // hide the fragment after the animation
            animationDown.setDuration(ANIM_DURATION);
            animationDown.setInterpolator(new OvershootInterpolator(0.8f));
            fragmentDevicesLayout.startAnimation(animationDown);
            hideBlurBackground();
        }
    }

    private void showBlurBackground() {
        blurImage.setVisibility(View.VISIBLE);

        // Fill-after keeps the image fully opaque once the 400 ms fade ends.
        AlphaAnimation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(ANIM_DURATION);
        fadeInAnim.setFillAfter(true);
        blurImage.startAnimation(fadeInAnim);
    }


    private void hideBlurBackground() {
        AlphaAnimation fadeoutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeoutAnim.setDuration(ANIM_DURATION);
        fadeoutAnim.setFillAfter(true);
        // Fill-after holds the image at zero alpha, and the listener makes it GONE when the fade
        // ends so it no longer takes layout space.
        blurImage.startAnimation(fadeoutAnim);
        fadeoutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                blurImage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onViewComplete() {
        // Once the picker's view is complete, a first blurred snapshot can be taken from it.
        new BlurBackgroundTask().execute();
    }

    @Override
    public void onAnimationEnd(View v) {
        // Runs when any panel animation ends; checking the share fragment's mode keeps the
        // full-mode layout shown after a slide-up and hides it only after a slide-down.
        if (!mShareFgmt.isFullMode()) {
            fullModeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * After backPresse event return to Homescreen
     */
    @Override
    public void onBackPressed() {
        // If the share fragment refuses the back press, nothing happens; otherwise the home screen
        // is launched and the superclass is not called, so this activity goes to the background
        // instead of finishing.
        if (mShareFgmt.allowBackPressed()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onSendingModeChange(boolean sendingMode) {
        updateOnSendingModeChange(sendingMode);
    }

    private void updateOnSendingModeChange(boolean sendingMode) {
        // The drawer is locked while sending; invalidating the menu makes onPrepareOptionsMenu
        // swap the cancel and emit-signal items.
        lockDrawerToggle(sendingMode);
        invalidateOptionsMenu();
    }


    /**
     * Click on the Up/Down button
     *
     * @param view the clicked button
     */
    public void onUpDownClick(View view) {
        // Forwarded unchanged to the share fragment.
        mShareFgmt.onUpDownClick(view);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; on a grant, the request code selects the picker
        // action that asked for the permission, and a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case Constants.READ_IMAGE_REQUEST:
                    mFileSelectFgmt.selectImage();
                    break;
                case Constants.CAMERA_REQUEST:
                    mFileSelectFgmt.takePhoto();
                    break;
                case Constants.READ_CONTACTS_REQUEST:
                    mFileSelectFgmt.selectContact();
                    break;
                case Constants.WRITE_TXT_FILE_REQUEST:
                    mFileSelectFgmt.saveTextForSharing();
                    break;
                case Constants.READ_FILE_REQUEST:
                    mFileSelectFgmt.selectFile();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes the snapshot on the UI thread before execution, blurs it on a background thread, and
     * sets the image back on the UI thread afterwards.
     */
    private class BlurBackgroundTask extends AsyncTask<Void, Void, Void> {
        private Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The view's drawing cache is read on the UI thread, so the snapshot is taken here
            // rather than in doInBackground.
            bitmap = getBitmapOfShareView();
        }

        @Override
        protected Void doInBackground(Void... id) {
            if (bitmap != null) {
                // Blurs with radius 60; a null snapshot skips blurring and leaves the current
                // image unchanged.
                bitmap = Utils.fastblur(bitmap, 60);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void id) {
            if (bitmap != null) {
                // Clears any fade still attached to the image before the new bitmap is shown.
                blurImage.clearAnimation();
                blurImage.setImageBitmap(bitmap);
            }
        }

        private Bitmap getBitmapOfShareView() {
            final View v = mFileSelectFgmt.getView();
            // getDrawingCache can return null, for example before the view has a size, and the
            // later null checks cover that case.
            v.setDrawingCacheEnabled(true);
            v.buildDrawingCache();
            return v.getDrawingCache();
        }
    }
}
