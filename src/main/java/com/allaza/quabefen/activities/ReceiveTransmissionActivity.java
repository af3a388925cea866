/*
 * Shows a received transfer in a ReceiveFileFragment, taking the Transfer from the launching
 * intent. It keeps the transfers the fragment reports as accepted, rebuilds the options menu, and
 * resumes the fragment's file accept once storage permission is granted.
 */
package com.allaza.quabefen.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Transfer;

import com.allaza.quabefen.fragments.ReceiveFileFragment;
import com.allaza.quabefen.utils.Constants;

import java.util.List;

public class ReceiveTransmissionActivity extends Activity implements ReceiveFileFragment.AcceptedTransmissionListener {
    private ReceiveFileFragment mFragment;
    private List<Transfer> acceptedTransfers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_file);
        // The launching intent must carry a serialized Transfer under the "TRANSFER" key.
        Transfer transfer = (Transfer) getIntent().getExtras().getSerializable("TRANSFER");


        // The fragment is only created on first launch; after recreation the restored one is used.
        if (savedInstanceState == null) {
            mFragment = ReceiveFileFragment.newInstance(transfer);
            getFragmentManager().beginTransaction().add(R.id.container, mFragment).commit();
        } else {
            mFragment = (ReceiveFileFragment) getFragmentManager().findFragmentById(R.id.container);
        }

        // Hides the app icon in the action bar.
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public void onTransmissionAccepted(List<Transfer> files) {
        // Stores the accepted list and asks the framework to rebuild the options menu.
        this.acceptedTransfers = files;
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {

        // Finishes explicitly before the default handling, so back always closes this screen.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled: once granted, the fragment carries out the file
        // accept.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case Constants.WRITE_EXTERNAL_STORAGE_REQUEST:
                    mFragment.onFileAccept();
                    break;
                default:
                    break;
            }
        }
    }
}
