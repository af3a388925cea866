/*
 * A dialog where the user types text and an optional file name, and the text is saved as a text
 * file that is then handed to a listener. newInstance puts the starting text in the arguments.
 * onCreate copies it into shareText, and onCreateView places it in the field. The share button
 * shows an alert when the text is empty. Otherwise it checks the storage write permission: when
 * the permission is granted it calls storeTxtFile at once, and when it is not it only requests it.
 * storeTxtFile saves the file, passes it to fileListener and clears both fields.
 */
package com.allaza.quabefen.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.activities.FileSelectionListener;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.FileHelper;
import com.allaza.quabefen.utils.Utils;

import java.io.IOException;

public class ShareTextDialogFragment extends DialogFragment {

    /**
     * Key under which newInstance stores the starting text and onCreate reads it back.
     */
    private static final String SHARE_TEXT = "SHARE_TEXT";
    /**
     * Assigned only in onAttach, and only on API level 19 or later, by casting the parent
     * fragment.
     */
    private FileSelectionListener fileListener;
    /**
     * Built once in onCreate. Each show() call on the builder creates and shows a new alert, so
     * repeated empty submissions each get one.
     */
    private AlertDialog.Builder noTextAlert;

    private EditText editText;
    private EditText editFilename;

    /**
     * Stays null when no arguments were set, and then the text field keeps its inflated content.
     */
    private String shareText = null;

    /**
     * The text is stored in the arguments under SHARE_TEXT; onCreate copies it into shareText,
     * which fills the text field.
     */
    public static ShareTextDialogFragment newInstance(String text) {
        ShareTextDialogFragment fragment = new ShareTextDialogFragment();
        Bundle args = new Bundle();
        args.putString(SHARE_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            shareText = getArguments().getString(SHARE_TEXT);
        }

        // Built here rather than in the constructor because it needs the activity as its context.
        noTextAlert = new AlertDialog.Builder(getActivity());
        noTextAlert.setMessage(R.string.alert_enter_share_text);
        noTextAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        noTextAlert.setCancelable(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A parent fragment that does not implement FileSelectionListener makes this cast throw
        // ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fileListener = (FileSelectionListener) this.getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, which has not
        // happened yet at this point.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_share_text, container, false);
        editText = (EditText) view.findViewById(R.id.edit_text);
        if (shareText != null)
            editText.setText(shareText);
        editFilename = (EditText) view.findViewById(R.id.edit_filename);

        Button shareTextButton = (Button) view.findViewById(R.id.share_text_btn);
        shareTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String text = getEnteredText();
                // getEnteredText comes from toString() and so is not null in practice; the check
                // that matters is the empty one.
                if (text == null || text.isEmpty()) {
                    noTextAlert.show();
                    return;
                }

                // Returns the subset of the given permissions that are not yet granted, so null or
                // empty means writing may go ahead.
                String[] permissions = Utils.extractNotGrantedPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

                if (permissions != null && permissions.length > 0) {
                    // When the storage permission is missing, nothing is saved here; the activity
                    // is expected to call storeTxtFile once the storage request is granted.
                    ActivityCompat.requestPermissions(getActivity(), permissions, Constants.WRITE_TXT_FILE_REQUEST);
                } else {
                    storeTxtFile();
                }
            }
        });

        // Makes the dialog window resize when the soft keyboard opens, instead of being covered by
        // it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return view;
    }

    private String getEnteredText() {
        return editText.getText().toString();
    }

    private String getEnteredFilename() {
        return editFilename.getText().toString();
    }

    /**
     * Reads the current field values rather than shareText, so edits made after the dialog opened
     * are what gets saved. It is public so it can also run after the permission result arrives.
     */
    public void storeTxtFile() {
        String shareText = getEnteredText();
        String filename = getEnteredFilename();

        try {
            TypedFile f;
            // With a blank file name, saveTxtToQuabeFenDir chooses the name. Otherwise the entered
            // name is used with the "txt" extension.
            if (filename == null || filename.isEmpty())
                f = new TypedFile(FileHelper.saveTxtToQuabeFenDir(shareText));
            else
                f = new TypedFile(FileHelper.saveToQuabeFenDir(shareText, filename, "txt"));

            fileListener.onFileAdded(f);

            // Both fields are cleared only after a successful save and notification; when an
            // IOException occurs they keep their text so the user can try again.
            editFilename.setText("");
            editText.setText("");

        } catch (IOException ex) {
            // A failed save is reported only as a long toast, and the listener is not called.
            Toast.makeText(getActivity(), R.string.error_save_file, Toast.LENGTH_LONG).show();
        }
    }

}
