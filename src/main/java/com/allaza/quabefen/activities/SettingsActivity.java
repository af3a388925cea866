package com.allaza.quabefen.activities;

import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;

import quabefen.allaza.at.quabefen.R;

import com.allaza.quabefen.fragments.SettingsFragment;
import com.allaza.quabefen.navigation.QuabeFenNavigationActivity;
import com.allaza.quabefen.utils.Constants;

/**
 * Settings screen that hosts SettingsFragment inside the app navigation.
 */
public class SettingsActivity extends QuabeFenNavigationActivity {

    private SettingsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is created on a first start; after recreation the one the framework
        // restores is used.
        if (savedInstanceState == null) {
            mFragment = new SettingsFragment();
            FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
            transaction.add(R.id.container, mFragment);
            transaction.commit();
        } else {
            mFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        // If request is cancelled, the result arrays are empty.

        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Only the first permission result is checked, so each request is expected to ask for
            // one permission.
            switch (requestCode) {
                // Request code used when asking for storage access for the user image
                case Constants.READ_IMAGE_REQUEST:
                    mFragment.setUserImage();
                    break;
            }
        }
    }
}
