/*
 * Collects the set of files a user wants to share, shows it as up to three stacked preview icons,
 * and offers a ring of animated buttons for adding contacts, gallery images, camera photos, text
 * and other files. Files arrive from share intents through handleSendData, from picker activities
 * whose results come back through onActivityResult, and from the camera; every change ends in
 * onFileAdded or onFilesSelected, which update the shared files list, redraw the preview and
 * forward the change to each registered FileSelectionListener. Contacts are saved as vCard files,
 * and their source URIs are kept in vCardUriToFile so the contact picker can reopen with the
 * current selection. Methods that refresh the preview dereference views set in onCreateView, so
 * incoming data must be handled only after the view exists.
 */
package com.allaza.quabefen.fragments;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.contactpicker.ContactPickerActivity;
import quabefen.allaza.at.filebrowser.FILE_TYPE;
import quabefen.allaza.at.filebrowser.FileBrowserActivity;
import quabefen.allaza.at.filebrowser.FileTypeFactory;
import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.gallery.GalleryActivity;

import at.markushi.ui.CircleButton;

import com.allaza.quabefen.activities.FileSelectionListener;
import com.allaza.quabefen.activities.SelectedFilesActivity;
import com.allaza.quabefen.navigation.SHARE_TYPE;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;
import com.allaza.quabefen.network.backendinterfaces.exception.ServiceNotReadyException;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.FileHelper;
import com.allaza.quabefen.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance is retained across configuration changes, so the file list, the vCard map and
 * newImgFile survive rotation while onCreateView rebuilds the views and buttons.
 */
public class FilePickerFragment extends Fragment implements FileSelectionListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String SHARE_TEXT_DIALOG_TAG = "SHARE_TEXT_DIALOG_TAG";
    /**
     * Request code for the camera intent; the switch in onActivityResult tells results apart by
     * this value alone.
     */
    private static final int TAKE_PHOTO_RESULT = 3;

    /**
     * Delay in milliseconds before the refresh spinner is hidden, whatever the state of the
     * service refresh.
     */
    private static final int SWIPE_REFRESH_MILLISEC = 2000;

    /**
     * Set in onAttach by casting the host activity.
     */
    private OnViewCompleteListener viewCompleteListener;

    public interface OnViewCompleteListener {
        public void onViewComplete();
    }

    /**
     * Each entry is notified on every onFilesSelected and onFileAdded call; a listener added twice
     * is notified twice.
     */
    private List<FileSelectionListener> fileListeners = new ArrayList<FileSelectionListener>();
    /**
     * onFilesSelected stores the list it is given, not a copy, so later onFileAdded calls append
     * to that same list object.
     */
    private ArrayList<TypedFile> files = new ArrayList<TypedFile>();
    /**
     * Keys are sent to the contact picker as its preselection; values are the vCard files saved
     * for those contacts.
     */
    private Map<Uri, TypedFile> vCardUriToFile = new HashMap<Uri, TypedFile>();

    private RelativeLayout noSelectionInfo;
    private RelativeLayout selectedFilesContainer;
    private ImageView selectedFileIcon1;
    private ImageView selectedFileIcon2;
    private ImageView selectedFileIcon3;
    /**
     * Preview slot i shows files.get(i), so only the first three files get a preview.
     */
    private List<ImageView> selectedFileIcons = new ArrayList<ImageView>();

    private RelativeLayout shareContainer;
    private RelativeLayout shareInnerCircle;

    private ArrayList<CircleButton> circleButtons = new ArrayList<CircleButton>();

    private ShareTextDialogFragment mShareTextDialog;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Request code for SelectedFilesActivity; its result replaces the whole selection.
     */
    public static final int REQUEST_CODE_SELECTED_FILES = 99;

    /**
     * Created by takePhoto before the camera starts and read when the TAKE_PHOTO_RESULT result
     * arrives.
     */
    private TypedFile newImgFile;

    public FilePickerFragment() {
    }

    /**
     * Dispatches share intents by action and MIME type: ACTION_SEND matches exactly text/plain or
     * text/vcard, or any type starting with image/, while ACTION_SEND_MULTIPLE handles images
     * only. For example, ACTION_SEND with image/jpeg goes to handleSendImage. Any other
     * combination is ignored without feedback.
     */
    public void handleSendData(Intent i) {
        if (i == null) return;

        String action = i.getAction();
        String type = i.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(i);
            } else if ("text/vcard".equals(type)) {
                // The vCard URI is taken from the intent data first and only falls back to
                // EXTRA_STREAM when the data is null.
                addIncomingVCard(i.getData() != null ? i.getData() : (Uri) i.getParcelableExtra(Intent.EXTRA_STREAM));
            } else if (type.startsWith("image/")) {
                handleSendImage(i); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(i); // Handle multiple images being sent
            }
        }
    }

    /**
     * Shared text is not added as a file here; it opens the text dialog prefilled, and a missing
     * extra does nothing.
     */
    void handleSendText(Intent i) {
        String sharedText = i.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            showShareTextDialog(sharedText);
        }
    }

    void handleSendImage(Intent i) {
        Uri imageUri = (Uri) i.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            // Update UI to reflect image being shared
            addIncomingImage(imageUri);
        }
    }

    /**
     * Each URI is handled on its own, so one that cannot be resolved is skipped while the others
     * are still added, each with its own onFileAdded notification.
     */
    void handleSendMultipleImages(Intent i) {
        ArrayList<Uri> imageUris = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            // Update UI to reflect multiple images being shared
            for (Uri imgUri : imageUris) {
                addIncomingImage(imgUri);
            }
        }
    }

    /**
     * Restores an earlier selection from the FILES extra through updateFiles, which also drops
     * vCard mappings whose files are not in that list.
     */
    public void handleShareAgainData(Intent i) {
        ArrayList<TypedFile> files = (ArrayList<TypedFile>) i.getSerializableExtra("FILES");
        updateFiles(files);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement OnViewCompleteListener makes this cast throw
        // ClassCastException.
        viewCompleteListener = (OnViewCompleteListener)activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Button sizes and positions depend on the container's measured width, so they are applied
        // in a layout listener rather than here.
        final View v = inflater.inflate(R.layout.fragment_file_picker, container, false);

        noSelectionInfo = (RelativeLayout)v.findViewById(R.id.no_selection_container);

        selectedFilesContainer = (RelativeLayout)v.findViewById(R.id.file_icons_container);
        selectedFileIcon1 = (ImageView)v.findViewById(R.id.file_icon_1);
        selectedFileIcon2 = (ImageView)v.findViewById(R.id.file_icon_2);
        // Rotating the second and third icons in opposite directions fans out the stacked preview.
        selectedFileIcon2.setRotation(-10);
        selectedFileIcon3 = (ImageView)v.findViewById(R.id.file_icon_3);
        selectedFileIcon3.setRotation(8);
        selectedFileIcons = Arrays.asList(selectedFileIcon1, selectedFileIcon2, selectedFileIcon3);

        shareContainer = (RelativeLayout) v.findViewById(R.id.share_container);
        shareInnerCircle = (RelativeLayout) v.findViewById(R.id.share_inner_circle);
        // Opens the review screen with the current list; its result arrives as
        // REQUEST_CODE_SELECTED_FILES and replaces the selection.
        shareInnerCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SelectedFilesActivity.class);
                i.putExtra("FILES", files);
                startActivityForResult(i, REQUEST_CODE_SELECTED_FILES);
            }
        });

        // A retained fragment makes its view again after rotation, with new buttons.
        circleButtons.clear();
        // Buttons are added in the order VCARD, PICTURE, CAMERA, TEXT, FILE, and the layout
        // listener picks each icon with SHARE_TYPE.values()[i], so this order must match the
        // enum's declaration order or icons and actions will not line up.
        CircleButton vcardButton = new CircleButton(getActivity());
        vcardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requestNewPermissions returns true when it started a request; the picker then
                // stays closed for now, and the user's answer goes to the activity's
                // onRequestPermissionsResult with this request code, because the request is made
                // on the activity.
                String[] readPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!requestNewPermissions(readPermissions, Constants.READ_CONTACTS_REQUEST)) {
                    selectContact();
                }
            }
        });
        circleButtons.add(vcardButton);

        CircleButton pictureButton = new CircleButton(getActivity());
        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] readPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!requestNewPermissions(readPermissions, Constants.READ_IMAGE_REQUEST)) {
                    selectImage();
                }
            }
        });
        circleButtons.add(pictureButton);

        CircleButton cameraButton = new CircleButton(getActivity());
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!requestNewPermissions(permissions, Constants.CAMERA_REQUEST)) {
                    takePhoto();
                }
            }
        });
        circleButtons.add(cameraButton);

        CircleButton textButton = new CircleButton(getActivity());
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null text opens an empty dialog for typing new text.
                showShareTextDialog(null);
            }
        });
        circleButtons.add(textButton);

        CircleButton fileButton = new CircleButton(getActivity());
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                if (!requestNewPermissions(permissions, Constants.READ_FILE_REQUEST)) {
                    selectFile();
                }
            }
        });
        circleButtons.add(fileButton);

        final FrameLayout circularView = (FrameLayout) v.findViewById(R.id.circular_view);

        // The measured width is zero until the first layout pass, so the geometry work waits for
        // this callback.
        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Layout width is now measurable.  Remove listener and do desired work to create a circular view.

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself first so the buttons are sized and added only
                    // once; releases before JELLY_BEAN only have the older method name.
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // The value is used as each button's full width and height. Example: a 400 px
                // container gives 100, and an inner circle of 400 - 130 = 270 px.
                int buttonRadius = shareContainer.getMeasuredWidth() / 4;

                int innerCircleDiameter = shareContainer.getMeasuredWidth() - (int)(1.3 * buttonRadius);
                shareInnerCircle.getLayoutParams().width = innerCircleDiameter;
                shareInnerCircle.getLayoutParams().height = innerCircleDiameter;

                for (int i = 0; i < circleButtons.size(); i++) {
                    CircleButton button = circleButtons.get(i);
                    button.setColor(getResources().getColor(quabefen.allaza.at.gallery.R.color.ocean_light));

                    // The pencil icon is the default if the switch matches no case.
                    Bitmap icon = initIcon(getActivity(), R.drawable.icon_pencil, buttonRadius);
                    SHARE_TYPE shareType = SHARE_TYPE.values()[i];
                    switch (shareType) {
                        case VCARD:
                            icon = initIcon(getActivity(), R.drawable.icon_vcard, buttonRadius);
                            break;
                        case PICTURE:
                            icon = initIcon(getActivity(), R.drawable.icon_pictures, buttonRadius);
                            break;
                        case CAMERA:
                            icon = initIcon(getActivity(), R.drawable.icon_camera, buttonRadius);
                            break;
                        case TEXT:
                            icon = initIcon(getActivity(), R.drawable.icon_pencil, buttonRadius);
                            break;
                        case FILE:
                            icon = initIcon(getActivity(), R.drawable.icon_cloud, buttonRadius);
                            break;
                        default:
                            // pencil icon will be used
                            break;
                    }

                    button.setImageBitmap(icon);
                    // Each button starts invisible at the centre of the circular view, and the
                    // animation below moves it out to its place on the ring.
                    button.setAlpha(0f);
                    button.setScaleType(ImageView.ScaleType.FIT_XY);
                    button.setPadding(7, 7, 7, 7);

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonRadius, buttonRadius);
                    lp.gravity = Gravity.CENTER;
                    button.setLayoutParams(lp);
                    circularView.addView(button);

                    // Flying in Animation
                    float angleDeg = (360f*i) / circleButtons.size() - 90f;
                    // Button 0 sits at -90 degrees, the top, since screen y grows downward; with
                    // five buttons they are 72 degrees apart, at -90, -18, 54, 126 and 198
                    // degrees.
                    float angleRad = (float) (angleDeg * Math.PI / 180.0);

                    // Distance from the centre to each button centre, so the buttons touch the
                    // container edge. Example: (400 - 100) / 2 = 150 px.
                    int offset = (shareContainer.getMeasuredWidth() - buttonRadius) / 2;

                    ObjectAnimator animX = ObjectAnimator.ofFloat(button, "translationX", 0f, offset*(float)Math.cos(angleRad));
                    ObjectAnimator animY = ObjectAnimator.ofFloat(button, "translationY", 0f, offset*(float)Math.sin(angleRad));
                    ObjectAnimator animAlpha = ObjectAnimator.ofFloat(button, "alpha", 0f, 1f);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animX, animY, animAlpha);
                    animatorSet.setDuration(500);
                    // Each button starts 200 ms after the previous one; with 500 ms runs, button 4
                    // starts at 800 ms and settles at 1300 ms, slightly overshooting its target
                    // first.
                    animatorSet.setStartDelay(i*200);
                    animatorSet.setInterpolator(new OvershootInterpolator(1));
                    animatorSet.start();
                }

            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(quabefen.allaza.at.gallery.R.color.ocean_light);
        // A swipe down calls onRefresh on this fragment.
        swipeRefreshLayout.setOnRefreshListener(this);

        return v;
    }

    /**
     * Draws resId into the icon layer of the circle_share_icon layer drawable, insets layer index
     * 1 by 30 dp on every side, and renders the result into a square bitmap of twice buttonRadius.
     * Example: radius 100 gives a 200 x 200 bitmap, which FIT_XY then scales into the 100 px
     * button. resId must be a bitmap drawable or the cast throws.
     */
    private Bitmap initIcon(Context context, int resId, int buttonRadius) {

        Bitmap bitmap =((BitmapDrawable)context.getResources().getDrawable(resId)).getBitmap();

        LayerDrawable iconFile = (LayerDrawable) context.getResources().getDrawable(R.drawable.circle_share_icon);

        Drawable iconDrawable = new BitmapDrawable(bitmap);
        iconFile.setDrawableByLayerId(quabefen.allaza.at.gallery.R.id.icon, iconDrawable);

        int insetSize = (int) Utils.convertDpToPixel(30, context);
        iconFile.setLayerInset(1, insetSize, insetSize, insetSize, insetSize);

        Bitmap icon = Bitmap.createBitmap(buttonRadius*2, buttonRadius*2, Bitmap.Config.ARGB_8888);
        iconFile.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        iconFile.draw(new Canvas(icon));

        return icon;
    }

    /**
     * The listener is not checked for duplicates.
     */
    public void addFileSelectionListener(FileSelectionListener listener) {
        fileListeners.add(listener);
    }

    /**
     * Shows the share text dialog
     *
     */
    private void showShareTextDialog(String shareText) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(SHARE_TEXT_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // A null text creates an empty dialog; otherwise newInstance prefills it.
            if (shareText == null) {
                mShareTextDialog = new ShareTextDialogFragment();
            } else {
                mShareTextDialog = ShareTextDialogFragment.newInstance(shareText);
            }
            // The latest dialog is kept so saveTextForSharing can reach it.
            mShareTextDialog.show(ft, SHARE_TEXT_DIALOG_TAG);
        }
    }

    public void saveTextForSharing() {
        // mShareTextDialog is set only in showShareTextDialog, so this call is valid only after a
        // dialog has been shown.
        mShareTextDialog.storeTxtFile();
    }

    /**
     * The vCard map is pruned against the new list before the list is stored and listeners are
     * told; the final view refresh repeats the one inside onFilesSelected.
     */
    private void updateFiles(ArrayList<TypedFile> files) {
        updateVCardFiles(files);
        onFilesSelected(files); // this update also the file view and notifies all listeners
        updateFileCountView();
    }

    /**
     * Keeps only the map entries whose file has the same absolute path as a VCARD file in the new
     * list. Example: with entries A to a.vcf and B to b.vcf and a list holding only a.vcf, the map
     * becomes just A. The work grows with list size times map size.
     */
    private void updateVCardFiles(List<TypedFile> files) {
        Map<Uri, TypedFile> tmpContacts = new HashMap<Uri, TypedFile>();
        for (TypedFile f : files) {
            if (f.getFileType().getValue() == FILE_TYPE.VCARD) {
                for (Map.Entry<Uri,TypedFile> contactEntry : vCardUriToFile.entrySet()) {
                    if (contactEntry.getValue().getAbsolutePath().equals(f.getAbsolutePath())) {
                        tmpContacts.put(contactEntry.getKey(),contactEntry.getValue());
                    }
                }
            }
        }
        vCardUriToFile = tmpContacts;
    }

    private void addFile(TypedFile f) {
        onFileAdded(f);
    }

    /**
     * An empty list shows the placeholder. Otherwise each of the three slots shows the matching
     * file or is hidden; with two files, slots 0 and 1 are shown and slot 2 is GONE.
     */
    private void updateFileCountView() {
        if(files.size() == 0) {
            noSelectionInfo.setVisibility(View.VISIBLE);
            selectedFilesContainer.setVisibility(View.GONE);
        } else {
            noSelectionInfo.setVisibility(View.GONE);
            selectedFilesContainer.setVisibility(View.VISIBLE);

            for(int i=0;i<selectedFileIcons.size();i++) {
                ImageView icon = selectedFileIcons.get(i);
                if(i >= files.size()) {
                    icon.setVisibility(View.GONE);
                } else {
                    TypedFile file = files.get(i);
                    icon.setVisibility(View.VISIBLE);

                    if(file.getFileType().getValue() == FILE_TYPE.IMAGE && file.exists()) {
                        ContentResolver resolver = getActivity().getContentResolver();
                        // Looks up the MediaStore id of an existing image by its absolute path in
                        // the DATA column, so a micro thumbnail can be shown instead of the
                        // generic type icon.
                        Cursor cursor = resolver.query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Images.Media._ID },
                                MediaStore.Images.Media.DATA + "=?",
                                new String[] {file.getAbsolutePath()}, null);

                        if(cursor != null && cursor.moveToFirst()){
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            cursor.close();
                            Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(
                                    resolver, id,
                                    MediaStore.Images.Thumbnails.MICRO_KIND,
                                    null);
                            icon.setImageBitmap(thumb);
                        } else {
                            // The type icon is the fallback when the image is not indexed in
                            // MediaStore.
                            icon.setImageResource(FileTypeFactory.getFileType(file).getIconResource());
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                    } else {
                        icon.setImageResource(FileTypeFactory.getFileType(file).getIconResource());
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, and every handled case reads extras from data.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The request codes CONTACT_RESULT, 2, TAKE_PHOTO_RESULT and FILE_BROWSER_RESULT
                // match those passed to startActivityForResult in selectContact, selectImage,
                // takePhoto and selectFile.
                case REQUEST_CODE_SELECTED_FILES:
                    ArrayList<TypedFile> files = (ArrayList<TypedFile>) data.getSerializableExtra("FILES");
                    updateFiles(files);
                    break;
                case ContactPickerActivity.CONTACT_RESULT:
                    // A missing list is treated as empty, which removes all contacts from the
                    // selection.
                    List<Uri> contactUris = (ArrayList<Uri>) data.getSerializableExtra("SELECTED_CONTACTS");
                    if (contactUris == null) {
                        contactUris = new ArrayList<Uri>();
                    }
                    setContactFiles(contactUris);
                    break;
                case 2:
                    ArrayList<String> selectedImagePaths = data.getStringArrayListExtra("SELECTED_IMAGES");
                    replaceSelectedImages(selectedImagePaths);
                    break;
                case TAKE_PHOTO_RESULT:
                    // Adds the file only when takePhoto has created one.
                    if (newImgFile != null) {
                        addFile(newImgFile);
                    }
                    break;
                case FileBrowserActivity.FILE_BROWSER_RESULT:
                    ArrayList<TypedFile> selectedFiles = (ArrayList<TypedFile>) data.getSerializableExtra("FILES");
                    updateFiles(selectedFiles);
                    break;
            }
        }
    }

    /**
     * The contact picker returns the full selection, so all vCards and URI mappings are dropped
     * first. Each returned URI is then saved again as a new vCard file, and listeners get the
     * new selection.
     */
    private void setContactFiles(List<Uri> contactUris) {
        // Removing the VCARD entries replaces the files list object before the new vCards are
        // appended.
        removeFilesWithType(FILE_TYPE.VCARD);
        vCardUriToFile.clear();
        for (Uri contactUri : contactUris) {
            addIncomingVCard(contactUri);
        }
        // Besides the onFileAdded call for each contact, listeners get the complete list once at
        // the end.
        onFilesSelected(files);
    }

    /**
     * Builds a new list rather than removing in place, so a list handed in earlier through
     * onFilesSelected is left unchanged.
     */
    private void removeFilesWithType(FILE_TYPE type) {
        ArrayList<TypedFile> tmpFiles = new ArrayList<TypedFile>();
        for (TypedFile f : files) {
            if (f.getFileType().getValue() != type) {
                tmpFiles.add(f);
            }
        }
        files = tmpFiles;
    }

    /**
     * The contact is saved as a vCard file first; if that throws IOException, a toast is shown and
     * neither the map nor the file list changes.
     */
    private void addIncomingVCard(Uri contactUri) {
        try {
            File contactFile = FileHelper.saveVCardFile(getActivity(), contactUri);
            TypedFile vCardTypedFile = new TypedFile(contactFile);
            vCardUriToFile.put(contactUri, vCardTypedFile);
            addFile(vCardTypedFile);
        } catch (IOException e) {
            Toast.makeText(getActivity(), "ERROR: Contact could not be added.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Replaces every image in the selection with the paths returned by the gallery, skipping null
     * or empty paths, then runs the full updateFiles path, so the map is pruned and listeners get
     * the new list.
     */
    private void replaceSelectedImages(List<String> selectedImagePaths) {
        removeFilesWithType(FILE_TYPE.IMAGE);
        for (String imgPath : selectedImagePaths) {
            if (imgPath != null && imgPath.length() > 0) {
                files.add(new TypedFile(imgPath));
            }
        }
        updateFiles(files);
    }

    private void addIncomingImage(Uri imgUri) {
        String uriStr = imgUri.toString();
        TypedFile f = null;

        // URIs from the listed gallery and photo providers or the web host are copied into app
        // storage; any other URI is resolved to a file path.
        if (uriStr.startsWith("content://com.android.gallery3d") ||
                uriStr.startsWith("content://com.google.android.gallery3d") ||
                uriStr.startsWith("content://com.sec.android.gallery3d") ||
                uriStr.startsWith("https://lh4.googleusercontent.com") ||
                uriStr.startsWith("content://com.google.android.apps.photos.content")) { // image from web storage
            f = saveImageFromWebStorageUri(imgUri);
            if (f != null) {
                addFile(f);
            }
        } else {
            String fileName = FileHelper.getPath(getActivity(), imgUri);
            // A path that cannot be resolved, or that lies inside this app's own data directory,
            // is not added.
            if (fileName != null && fileName.length() > 0 && !isInAppDataDir(fileName)) {
                f = new TypedFile(fileName);
                addFile(f);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator in the
     * prefix test keeps a sibling such as dataDir plus "2/x" from matching. If either path cannot
     * be resolved, the path counts as inside, so it is rejected.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    public TypedFile saveImageFromWebStorageUri(Uri uri) {
        if (uri.toString().startsWith("content://com.android.gallery3d")) {
            // Content URIs under the first gallery authority are rewritten to the second one
            // before reading.
            uri = Uri.parse(uri.toString().replace("com.android.gallery3d","com.google.android.gallery3d"));
        }
        // The copy is named image_ plus the current milliseconds in the app's files directory; the
        // method returns null when copying fails.
        TypedFile img_file = new TypedFile(getActivity().getFilesDir(), "image_" + System.currentTimeMillis());
        boolean success = getBitmapFromWebStorage(uri, img_file);
        if (!success) {
            img_file = null;
        }
        return img_file;
    }

    private boolean getBitmapFromWebStorage(Uri url, TypedFile f) {
        boolean success = true;

        InputStream is = null;
        OutputStream os = null;
        try {
            if (url.toString().startsWith("content://com.")) {
                is = getActivity().getContentResolver().openInputStream(url);
            } else if (url.toString().startsWith("https://lh4.googleusercontent.com")) {
                is = new URL(url.toString()).openStream();
            } else {
                return false;
            }

            final byte[] buffer = new byte[1024];
            int len;

            os = new FileOutputStream(f);
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {}
            }
        }

        return success;
    }

    @Override
    public void onFilesSelected(ArrayList<TypedFile> files) {
        // The caller's list becomes the selection itself, so later additions through onFileAdded
        // change that caller's list too.
        this.files = files;
        updateFileCountView();

        for (FileSelectionListener l : fileListeners) {
            l.onFilesSelected(files);
        }
    }

    @Override
    public void onFileAdded(TypedFile file) {
        // The file is appended without a duplicate check.
        files.add(file);
        updateFileCountView();

        for (FileSelectionListener l : fileListeners) {
            l.onFileAdded(file);
        }
    }

    @Override
    public void onRefresh() {
        try {
            // A service that is not ready is only logged; the spinner still stops after the delay.
            SharingInitiator.getInstance().refreshQuabeFenService();
        } catch (ServiceNotReadyException e) {
            e.printStackTrace();
        }
        // The spinner is hidden after a fixed delay, not when the refresh completes.
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, SWIPE_REFRESH_MILLISEC);
    }

    public void refreshService() {
        // Shows the spinner for refreshes started in code, which a swipe would otherwise show.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    /**
     * Asks only for the permissions not yet granted and returns true if it started a request; the
     * caller then waits for the grant instead of proceeding.
     */
    public boolean requestNewPermissions(String[] permissionToCheck, int requestCode) {
        boolean permissionRequest = false;
        String[] permissionsToRequest = Utils.extractNotGrantedPermissions(getActivity(), permissionToCheck);
        if (permissionsToRequest != null && permissionsToRequest.length > 0) {
            ActivityCompat.requestPermissions(getActivity(), permissionsToRequest, requestCode);
            permissionRequest = true;
        }

        return permissionRequest;
    }

    public void selectContact() {
        Intent i = new Intent(getActivity(), ContactPickerActivity.class);
        // The current contact URIs are passed so the picker opens with them selected.
        i.putExtra("SELECTED_CONTACTS", new ArrayList<Uri>(vCardUriToFile.keySet()));
        startActivityForResult(i, ContactPickerActivity.CONTACT_RESULT);
    }

    public void selectImage() {
        Intent i = new Intent(getActivity(), GalleryActivity.class);
        ArrayList<String> selectedImagePaths = new ArrayList<String>();
        // The absolute paths of the current images are passed so the gallery opens with them
        // selected.
        for (TypedFile f : files) {
            if (f.getFileType().getValue() == FILE_TYPE.IMAGE) {
                selectedImagePaths.add(f.getAbsolutePath());
            }
        }
        i.putExtra("SELECTED_IMAGES", selectedImagePaths);
        // The request code 2 is the one matched by the gallery case in onActivityResult.
        startActivityForResult(i, 2);
    }

    public void takePhoto() {
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Creates an empty temporary file in the app's files directory for the camera to write
            // into.
            TypedFile dir = new TypedFile(getActivity().getFilesDir());
            // createTempFile creates the empty file in the app's files directory, which the camera
            // writes to through the file provider's uri. The file is kept in newImgFile so
            // TAKE_PHOTO_RESULT can add it.
            newImgFile = new TypedFile(File.createTempFile("image_" + System.currentTimeMillis(), ".JPEG", dir));
            // FileProvider.getUriForFile throws IllegalArgumentException if the files directory is
            // not covered by the provider's configured paths for this authority.
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", newImgFile));
            // The write grant lets the camera app write to the provider URI.
            photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(photoIntent, TAKE_PHOTO_RESULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void selectFile() {
        Intent i = new Intent(getActivity(), FileBrowserActivity.class);
        // The current list is passed so the browser starts from the existing selection; its result
        // replaces the whole selection through updateFiles.
        i.putExtra("FILES", files);
        startActivityForResult(i, FileBrowserActivity.FILE_BROWSER_RESULT);
    }
}
