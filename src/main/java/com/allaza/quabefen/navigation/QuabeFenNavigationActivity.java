/*
 * The concrete drawer activity. It uses QuabeFenNavigationConfig, maps each drawer item id to a
 * screen or file, and registers with the SharingInitiator singleton while resumed. It registers as
 * a transfer unit change listener and as both an incoming and an outgoing progress reporter.
 * Changed units and finished transfers rebuild the drawer items, and an incoming transfer request
 * opens the receive screen. Back jumps to drawer position 1 instead of leaving.
 */
package com.allaza.quabefen.navigation;

import android.content.Intent;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;

import com.allaza.quabefen.activities.QuabeFenMainActivity;
import com.allaza.quabefen.activities.DocumentsActivity;
import com.allaza.quabefen.activities.ReceiveTransmissionActivity;
import com.allaza.quabefen.activities.SettingsActivity;
import com.allaza.quabefen.activities.TransferActivity;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.data.TransferUnitChangeListener;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;
import com.allaza.quabefen.network.backendinterfaces.transfer.ProgressReporter;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.DIRECTION;
import com.allaza.quabefen.utils.FileHelper;

public class QuabeFenNavigationActivity extends NavigationActivity
        implements TransferUnitChangeListener, ProgressReporter {

    /**
     * A value of -1 means not registered. Otherwise it holds the id returned at registration,
     * which is needed to unregister.
     */
    private int tuChangeListenerId = -1;
    private int incomingProgressReporterId = -1;
    private int outgoingProgressReporterId = -1;

    @Override
    protected NavigationConfig initNavigationConfig() {
        return new QuabeFenNavigationConfig(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each guard skips registering again if onResume runs while an id is still held.
        if (tuChangeListenerId == -1) {
            tuChangeListenerId = SharingInitiator.getInstance().registerTransferUnitChangeListener(this);
        }
        if (incomingProgressReporterId == -1) {
            incomingProgressReporterId = SharingInitiator.getInstance().registerIncomingProgressReporter(this);
        }
        if (outgoingProgressReporterId == -1) {
            outgoingProgressReporterId = SharingInitiator.getInstance().registerOutgoingProgressReporter(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering in onPause limits callbacks to the resumed activity. Resetting to -1 lets
        // the next onResume register again.
        if (tuChangeListenerId != -1) {
            SharingInitiator.getInstance().unregisterTransferUnitChangeListener(tuChangeListenerId);
            tuChangeListenerId = -1;
        }
        if (incomingProgressReporterId != -1) {
            SharingInitiator.getInstance().unregisterIncomingProgressReporter(incomingProgressReporterId);
            incomingProgressReporterId = -1;
        }
        if (outgoingProgressReporterId != -1) {
            SharingInitiator.getInstance().unregisterOutgoingProgressReporter(outgoingProgressReporterId);
            outgoingProgressReporterId = -1;
        }
    }

    @Override
    protected void onNavItemSelected(NavigationItem navItem) {
        // Section headers only group entries and open nothing.
        if (!navItem.isSection()) {
            Intent i = null;

            // Fixed entries use string resource ids as their item ids, and recent entries use
            // transfer unit ids, so any id that matches no case is treated as a unit id.
            switch ((int) navItem.getId()) {
                case R.string.nav_share:
                    i = new Intent(this, QuabeFenMainActivity.class);
                    break;
                case R.string.nav_received_docs:
                    i = new Intent(this, DocumentsActivity.class);
                    i.putExtra(Constants.DIRECTION, DIRECTION.INCOMING.getValue());
                    break;
                case R.string.nav_sent_docs:
                    i = new Intent(this, DocumentsActivity.class);
                    i.putExtra(Constants.DIRECTION, DIRECTION.OUTGOING.getValue());
                    break;
                case R.string.nav_recent_docs:
                    i = new Intent(this, DocumentsActivity.class);
                    i.putExtra(Constants.DIRECTION, DIRECTION.BOTH.getValue());
                    break;
                // The profile entry and the settings entry both open SettingsActivity.
                case R.id.profile:
                case R.string.nav_settings:
                    i = new Intent(this, SettingsActivity.class);
                    break;
                default:
                    TransferUnit tu = DataManager.getInstance().getTransferUnit(navItem.getId());
                    // A unit with one transmittable opens its file directly from the status of the
                    // unit's first transfer, and i stays null so no activity starts. Larger units
                    // open TransferActivity with the unit id under "TRANSFER_UNIT".
                    if (tu.getTransmittables().size() == 1) {
                        Transmittable transmittable = tu.getTransmittables().get(0);
                        TransferTransmittableStatus tts = DataManager.getInstance()
                                .getTransferTransmittableStatus(tu.getTransferList().get(0), transmittable);
                        FileHelper.showFile(this, tts.getAbsolutePath());
                    } else {
                        i = new Intent(this, TransferActivity.class);
                        i.putExtra("TRANSFER_UNIT", navItem.getId());
                    }

                    break;
            }

            if (i != null) {
                // Switching screens through the drawer happens without a transition animation.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Position 1 is the share entry, right after the profile entry at 0, so Back acts like
        // tapping share.
        navigateTo(1);
    }

    @Override
    public void onTransferUnitChanged(TransferUnit tu) {
        // The config is only rebuilt when it is the QuabeFen type, because only that type has
        // updateNavDrawerItems.
        NavigationConfig conf = getNavigationConfig();
        if (conf instanceof QuabeFenNavigationConfig) {
            ((QuabeFenNavigationConfig) conf).updateNavDrawerItems();
        }
    }

    /**
     * Only finished and requested transfers act in this class; the other progress callbacks do
     * nothing.
     */
    @Override
    public void transferWillBegin(Transfer transfer) {

    }

    @Override
    public void transferProgressUpdate(Transfer transfer, long delta, long totalBytesTransferred) {

    }

    @Override
    public void transferDidFinish(Transfer transfer) {
        // A finished transfer can change the recent units, so the drawer list is rebuilt.
        NavigationConfig conf = getNavigationConfig();
        if (conf instanceof QuabeFenNavigationConfig) {
            ((QuabeFenNavigationConfig) conf).updateNavDrawerItems();
        }
    }

    @Override
    public void transferWasAnswered(Transfer transfer, boolean wasAccepted) {

    }

    @Override
    public void transferWasRequested(Transfer transfer) {
        // an incoming request opens the receive screen
        Intent i = new Intent(this, ReceiveTransmissionActivity.class);
        i.putExtra(Constants.TRANSFER, transfer);
        startActivity(i);
    }

    @Override
    public void transferFailed(Transfer transfer) {

    }

    @Override
    public void transferWasCanceled(Transfer transfer) {

    }

    @Override
    public void transferTimedOut(Transfer transfer) {

    }
}
