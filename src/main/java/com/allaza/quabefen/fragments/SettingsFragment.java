/*
 * Builds the settings screen: a spinner for how long received documents are kept, the profile
 * picture and the device name. Choosing a keep time stores it through KeepDocsTimeHelper and at
 * once deletes older transfer units. Tapping the picture opens the gallery once read permission is
 * granted. The picked image's URI comes back in onActivityResult, and a background task resolves
 * it to a file path, saves a thumbnail as the device's profile image and updates the device
 * record. Editing the name and pressing Done stores a non-empty name on the device record.
 */
package com.allaza.quabefen.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.data.KeepDocsTimeHelper;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.FileHelper;
import com.allaza.quabefen.views.CircleImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

public class SettingsFragment extends Fragment {

    /**
     * Kept as a field so the background task can show the new picture after saving.
     */
    CircleImageView imgView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        setSpinnerContent(view);

        imgView = (CircleImageView)view.findViewById(R.id.ib_user);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery picker is opened only once read permission has been granted.
                // Otherwise storage access is requested.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            Constants.READ_IMAGE_REQUEST);
                } else {
                    setUserImage();
                }
            }
        });
        // Shows the saved profile image if its file exists, otherwise the layered default
        // drawable.
        File f = DataManager.getInstance().getProfileImage();
        if (f.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
            imgView.setImageBitmap(bm);
        }
        else {
            LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.profileimage);
            imgView.setImageDrawable(ld);
        }
        // Initialisation of Username
        EditText editText = (EditText) view.findViewById(R.id.edittxt_username);
        DataManager dm = DataManager.getInstance();
        Device myDevice = dm.getMyDevice();
        // A null or empty stored name leaves the field with its layout default.
        if (myDevice.getName() != null && myDevice.getName().length() > 0) {
            editText.setText(myDevice.getName());
        }
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed; an empty name is ignored but still reported as
                // handled, and other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String username = v.getText().toString();
                    if (username != null && username.length() > 0) {
                        DataManager dm = DataManager.getInstance();
                        Device myDevice = dm.getMyDevice();
                        myDevice.setName(username);
                        myDevice.update();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only a successful pick proceeds; the URI is shown as text and resolved off the main
        // thread.
        if(resultCode == Activity.RESULT_OK) {
            Uri imgUri = imageReturnedIntent.getData();
            TextView ph = (TextView) getView().findViewById(R.id.txtview_photopath);
            ph.setText(imgUri.toString());
            new StoreProfileImageTask().execute(imgUri);
        }
    }

    /**
     * Returns the DATA column of the first row the content resolver gives for the URI, or null
     * when there is no row or no such column.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        String path = null;
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        if (cursor.moveToFirst() && idx != -1) {
            path = cursor.getString(idx);
        }
        cursor.close();
        return path;
    }

    /*
     * Here we set the content and contentview for the
     * spinner
     */
    private void setSpinnerContent(View view) {
        Spinner spinner1 = (Spinner) view.findViewById(R.id.spinner_eraseUnits);

        String[] eraseUnits = getResources().getStringArray(R.array.eraseUnit);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, eraseUnits);
        dataAdapter.setDropDownViewResource(R.layout.spinnerformat);

        spinner1.setAdapter(dataAdapter);
        // The spinner position equals the stored KEEP_DOCS_TIME value, so the eraseUnit array has
        // to list its entries in the order DAY, WEEK, MONTH, ALWAYS.
        spinner1.setSelection(KeepDocsTimeHelper.getInstance().getKeepDocsTime().getValue());

        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                KeepDocsTimeHelper kdh = KeepDocsTimeHelper.getInstance();

                // Saves the choice and then clears old data at once; clearOldData runs
                // synchronously here on the UI thread.
                kdh.setKeepDocsTime(KeepDocsTimeHelper.KEEP_DOCS_TIME.values()[position]);
                kdh.clearOldData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void setUserImage() {
        // Opens the system picker for images in external media storage; the chosen image's URI
        // arrives in onActivityResult.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto , 1);
    }

    private class StoreProfileImageTask extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... urls) {
            Uri uri = urls[0];
            // The URI rewriting runs only on API level 22; elsewhere the picked URI is queried
            // unchanged.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    if(uri!= null && uri.toString().length() > 0) {
                        String uriUnformatted = uri.toString();
                        // Google Photos URIs wrap the encoded original URI after "/1/"
                        if (uriUnformatted.contains("com.google.android.apps.photos.contentprovider")) {
                            uriUnformatted = uriUnformatted.split("/1/")[1];
                        }
                        // A "/ACTUAL" segment is removed and the remainder URL-decoded back into a
                        // URI.
                        uriUnformatted = uriUnformatted.contains("/ACTUAL") ? uriUnformatted.replace("/ACTUAL", "").toString() : uriUnformatted;
                        String decodedURI = URLDecoder.decode(uriUnformatted, "UTF-8");
                        // Any exception leaves uri as it was before this block, because it is
                        // reassigned only after decoding succeeds.
                        uri = Uri.parse(decodedURI);
                    }
                } catch (UnsupportedEncodingException e) {

                } catch (Exception e) {

                }
            }
            // Without a file path from the content resolver there is nothing to copy, so no image
            // is saved.
            String path = getRealPathFromURI(uri);
            if (path == null) {
                return null;
            }

            Device myDevice = DataManager.getInstance().getMyDevice();
            // The thumbnail is written to the device's profile image file; only when that returns
            // a bitmap are the change date, image checksum and stored record updated.
            Bitmap bitmap = FileHelper.saveThumbnailBitmap(new File(path), myDevice.getProfileImageFile());
            if (bitmap != null) {
                myDevice.setLastPictureChange(new Date());
                myDevice.encodeProfileImageUpdateChecksum();
                myDevice.update();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread; a null result leaves the current picture shown.
            if (bitmap != null) {
                imgView.setImageBitmap(bitmap);
            }
        }
    }
}
