/*
 * Shows an incoming file transfer and lets the user accept chosen files or decline. The Transfer
 * passed through newInstance is reloaded from DataManager by id and listed with every file
 * pre-checked, next to the sender's name, picture and file count. Accepting, once storage
 * permissions are granted, sends the checked files to SharingInitiator and swaps the
 * accept/decline bar for a progress overlay. A progress reporter registered in onResume and
 * removed in onPause drives that overlay through progress, success and failure. Declining cancels
 * an accepted transfer or declines a pending one, then closes the activity.
 */
package com.allaza.quabefen.fragments;

import android.Manifest;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.Transmittable;

import com.allaza.quabefen.adapter.TransmittableAdapter;
import com.allaza.quabefen.animation.ResizeWidthAnimation;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;
import com.allaza.quabefen.network.backendinterfaces.exception.ServiceNotReadyException;
import com.allaza.quabefen.network.backendinterfaces.transfer.ProgressReporter;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.FileHelper;
import com.allaza.quabefen.utils.Utils;
import com.allaza.quabefen.views.CircleImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.List;

public class ReceiveFileFragment extends Fragment {

    private Transfer transfer;
    private SharingInitiator si;
    private ListView lv;
    private TransmittableAdapter adapter;
    private ImageButton acceptBtn;
    private ImageButton declineBtn;
    private TextView senderNameTextView;
    private TextView filesCountTextView;
    /**
     * Handle returned by registerIncomingProgressReporter and used to unregister it in onPause; -1
     * until onResume runs.
     */
    private int progressReporterId = -1;
    private ProgressWheel progressWheel;
    private View progressOverlayView;
    private TextView progressTextView;
    private CircleImageView senderImageView;
    private View acceptDeclineContainerView;
    /**
     * Set only after acceptIncomingTransfer succeeds; decides whether the decline button cancels
     * or declines.
     */
    private boolean isTransferAccepted;
    private ImageView transferCancelledImageView;
    private TextView progressInfoTextView;

    public interface AcceptedTransmissionListener {
        void onTransmissionAccepted(List<Transfer> transfers);
    }

    public ReceiveFileFragment() {
        si = SharingInitiator.getInstance();
    }

    public static ReceiveFileFragment newInstance(Transfer t) {
        ReceiveFileFragment f = new ReceiveFileFragment();
        Bundle args = new Bundle();
        // The transfer travels as a serializable argument so it is still there when the fragment
        // is recreated; onCreate replaces it with the stored copy.
        args.putSerializable("TRANSFER", t);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transfer = (Transfer)getArguments().getSerializable("TRANSFER");
        // Only the id of the deserialized object is used. The DataManager copy replaces it, and if
        // that lookup returns null, the list and sender setup in onActivityCreated is skipped.
        transfer = DataManager.getInstance().getTransfer(transfer.getId());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and removed on every pause, so these callbacks reach the
        // views only while the fragment is in the foreground.
        progressReporterId = si.registerIncomingProgressReporter(new ProgressReporter() {
            @Override
            public void transferFailed(Transfer transfer) {
                // Failure, cancellation and timeout all end in the same overlay and differ only in
                // the message.
                showTransferFailedInfo("The transfer failed");
            }

            @Override
            public void transferWasCanceled(Transfer transfer) {
                showTransferFailedInfo("The transfer was cancelled");
            }

            @Override
            public void transferWillBegin(Transfer transfer) {
                // Resets the wheel and label to zero before bytes start arriving.
                progressWheel.setProgress(0);
                progressTextView.setText("0%");
            }

            @Override
            public void transferDidFinish(Transfer transfer) {
                // The success sound's player releases itself when playback completes.
                MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.sound_success);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }

                });
                mp.start();

                // Re-enables the list so that tapping a received file opens it, since selectable
                // mode was turned off on accept.
                lv.setEnabled(true);
                // Progress is a fraction from 0 to 1, so 1 means full.
                progressWheel.setProgress(1);
                progressTextView.setText("100%");
                AlphaAnimation hideProgressOverlayAnimation = new AlphaAnimation(1, 0);
                hideProgressOverlayAnimation.setDuration(300);
                // Fill-after keeps the overlay at zero alpha after the fade; the end listener then
                // marks it INVISIBLE.
                hideProgressOverlayAnimation.setFillAfter(true);
                hideProgressOverlayAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressOverlayView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                progressOverlayView.startAnimation(hideProgressOverlayAnimation);
                // Slides the accept/decline bar away and drops the list's padding at the same
                // time.
                hideAcceptDeclineContainer();
                lv.setPadding(0,0,0,0);
            }

            @Override
            public void transferWasAnswered(final Transfer transfer, final boolean accepted) {

            }

            @Override
            public void transferTimedOut(Transfer transfer) {
                showTransferFailedInfo("The transfer timed out");
            }

            @Override
            public void transferWasRequested(Transfer transfer) {
            }

            @Override
            public void transferProgressUpdate(Transfer transfer, long bytesTransferred, long bytesTotal) {
                // Example: 512 of 2048 bytes gives 0.25, shown as 25%; the int cast truncates, so
                // 0.999 shows 99%.
                float progress = getProgress(bytesTransferred, bytesTotal);
                progressWheel.setProgress(progress);
                progressTextView.setText(((int)(progress * 100)) + "%");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the reporter registered in onResume, matched by its id.
        si.unregisterIncomingProgressReporter(progressReporterId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_receive_file, container, false);

        lv = (ListView)rootView.findViewById(R.id.listview);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While files are being chosen, a tap toggles the row's checkbox; after accepting,
                // a tap opens the received file at the path stored in its transfer status.
                if (adapter.isSelectableMode()) {
                    adapter.toggleCheckedPosition(position);
                    CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);
                    // The checkbox is set from the adapter's checked set so the row matches the
                    // adapter's state.
                    box.setChecked(adapter.getCheckedPositions().contains(position));
                }
                else {
                    TransmittableAdapter.ViewHolder h = (TransmittableAdapter.ViewHolder) view.getTag();
                    // The row's ViewHolder carries the transmittable id; rows whose id no longer
                    // resolves are ignored.
                    Transmittable t = DataManager.getInstance().getTransmittable(h.transmittableId);
                    if (t != null) {
                        TransferTransmittableStatus tts = DataManager.getInstance().getTransferTransmittableStatus(transfer, t);
                        FileHelper.showFile(getActivity(), tts.getAbsolutePath());
                    }
                }
            }
        });

        acceptBtn = (ImageButton)rootView.findViewById(R.id.btn_accept);
        declineBtn = (ImageButton)rootView.findViewById(R.id.btn_decline);
        senderNameTextView = (TextView)rootView.findViewById(R.id.sender_name_textview);
        filesCountTextView = (TextView)rootView.findViewById(R.id.files_count_view);
        senderImageView = (CircleImageView)rootView.findViewById(R.id.sender_img);
        senderImageView.setBorderColor(Color.WHITE);
        // The white border is 2dp converted to pixels for the screen density.
        senderImageView.setBorderWidth((int)Utils.convertDpToPixel(2, getActivity()));
        progressOverlayView = rootView.findViewById(R.id.progress_overlay);
        progressWheel = (ProgressWheel)rootView.findViewById(R.id.progress_wheel);
        progressTextView = (TextView)rootView.findViewById(R.id.progress_text_view);
        acceptDeclineContainerView = rootView.findViewById(R.id.accept_decline_container);
        transferCancelledImageView = (ImageView)rootView.findViewById(R.id.transfer_cancelled_imageview);
        progressInfoTextView = (TextView)rootView.findViewById(R.id.progress_info_text_view);

        progressWheel.setLinearProgress(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (transfer != null) {
            adapter = new TransmittableAdapter(getActivity(), transfer.getTransmittables(), transfer);
            // Starts in selectable mode with every position checked, so by default all files would
            // be accepted.
            adapter.setSelectableMode(true);
            lv.setAdapter(adapter);
            for (int i = 0; i < adapter.getCount(); i++) {
                adapter.setCheckedPosition(i, true);
            }

            Device senderDevice = transfer.getDevice();
            senderNameTextView.setText(senderDevice.getName());

            // Falls back to a generic person icon when the sender has no stored profile image
            // file.
            File f = senderDevice.getProfileImageFile();
            if (f.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                senderImageView.setImageBitmap(bm);
            }
            else {
                senderImageView.setImageResource(R.drawable.ic_action_person);
            }

            // Pluralizes by count: 1 gives "is sending 1 file" and 3 gives "is sending 3 files".
            filesCountTextView.setText(
                    "is sending " + transfer.getTransmittables().size() + " file" +
                            (transfer.getTransmittables().size() == 1 ? "":"s"));
        }

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // Both storage permissions are needed to receive. If any is missing, they are
                // requested and nothing is accepted here.
                String[] requestPermissions = Utils.extractNotGrantedPermissions(getActivity(), permissions);
                if (requestPermissions != null && requestPermissions.length > 0) {
                    ActivityCompat.requestPermissions(getActivity(), requestPermissions, Constants.WRITE_EXTERNAL_STORAGE_REQUEST);
                }
                else {
                    onFileAccept();
                }
            }
        });
        declineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An accepted transfer is cancelled and a pending one declined; if the service is
                // not ready, the error is only printed and the activity still closes.
                try {
                    if (isTransferAccepted)
                        si.cancelIncomingTransfer(transfer);
                    else
                        si.declineIncomingTransfer(transfer);
                } catch (ServiceNotReadyException e) {
                    e.printStackTrace();
                }
                getActivity().finish();
            }
        });
    }

    /**
     * Accepts only the checked files. If the service is not ready, the exception is printed and
     * none of the following state or UI changes happen, so isTransferAccepted stays false.
     */
    public void onFileAccept() {
        try {
            List<Transmittable> ts = adapter.getSelectedTransmittables();
            si.acceptIncomingTransfer(transfer, ts);
            isTransferAccepted = true;
            // Switches the list to showing only the accepted files and blocks taps until
            // transferDidFinish re-enables it.
            adapter.setSelectableMode(false);
            adapter.setHideUncheckedItems(true);
            lv.setEnabled(false);
            progressWheel.spin();

            // Fades the progress overlay in over 300 ms while the accept button fades out and the
            // bar shrinks to 66dp over 400 ms.
            AlphaAnimation showProgressOverlayAnimation = new AlphaAnimation(0, 1);
            showProgressOverlayAnimation.setDuration(300);
            showProgressOverlayAnimation.setFillAfter(true);
            progressOverlayView.setVisibility(View.VISIBLE);
            progressOverlayView.startAnimation(showProgressOverlayAnimation);

            AlphaAnimation acceptFadeOutAnimation = new AlphaAnimation(1, 0);
            acceptFadeOutAnimation.setDuration(400);
            acceptFadeOutAnimation.setFillAfter(true);
            acceptBtn.startAnimation(acceptFadeOutAnimation);

            ResizeWidthAnimation shrinkAcceptContainerAnimation = new ResizeWidthAnimation(acceptDeclineContainerView, (int) Utils.convertDpToPixel(66, getActivity()));
            shrinkAcceptContainerAnimation.setDuration(400);
            shrinkAcceptContainerAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            acceptDeclineContainerView.startAnimation(shrinkAcceptContainerAnimation);

            ((TransitionDrawable)acceptDeclineContainerView.getBackground()).startTransition(400);
        } catch (ServiceNotReadyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fraction of bytes done, from 0 to 1; a total of zero yields 0 instead of a NaN
     * or infinite value from the float division.
     */
    public float getProgress(long progress, long total) {
        return total == 0 ? 0 : (progress / (float) total);
    }

    /**
     * Used for failure, cancellation and timeout. It keeps the overlay visible but swaps the wheel
     * and percentage for the cancelled icon and the given message, then moves the bar away.
     */
    private void showTransferFailedInfo(String infoText) {
        progressOverlayView.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.INVISIBLE);
        progressTextView.setVisibility(View.INVISIBLE);
        transferCancelledImageView.setVisibility(View.VISIBLE);
        progressInfoTextView.setText(infoText);

        hideAcceptDeclineContainer();
    }

    private void hideAcceptDeclineContainer() {
        // Moves the bar 80dp down over 300 ms.
        TranslateAnimation hideAcceptContainerAnimation = new TranslateAnimation(0, 0, 0, Utils.convertDpToPixel(80, getActivity()));
        hideAcceptContainerAnimation.setDuration(300);
        hideAcceptContainerAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAcceptContainerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation moves only what is drawn, not the layout, so the end
                // listener sets the bottom margin to minus 80dp to keep the bar off-screen in the
                // layout as well.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)acceptDeclineContainerView.getLayoutParams();
                params.bottomMargin = -(int)Utils.convertDpToPixel(80, getActivity());
                acceptDeclineContainerView.setLayoutParams(params);
            }
        });
        acceptDeclineContainerView.startAnimation(hideAcceptContainerAnimation);
    }
}
