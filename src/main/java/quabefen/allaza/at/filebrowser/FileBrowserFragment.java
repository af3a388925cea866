/*
 * Lets the user walk the file system from a start directory and pick files. The arguments give the
 * start directory and the initial selection. onActivityCreated runs after onCreateView has set up
 * the list view; it restores any saved state, builds the FileAdapter and shows the directory. A
 * row click either enters a folder or toggles a file, and each change refreshes a bottom bar that
 * counts and sizes the selection and slides in or out. The Select menu item returns the selection
 * to the calling activity as the FILES extra and finishes it.
 */
package quabefen.allaza.at.filebrowser;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.allaza.quabefen.utils.Utils;

/**
 * A simple {@link Fragment} subclass. Use the {@link FileBrowserFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FileBrowserFragment extends Fragment implements FileBrowserActivity.BackPressedListener {

    private TextView mNumSelectedFilesTextView;

    private AbsListView mListView;

    private FileAdapter mAdapter;

    private View mSelectedFilesInfoView;

    private List<TypedFile> filesInDir = new ArrayList<TypedFile>();

    private List<TypedFile> selectedFiles = new ArrayList<TypedFile>();

    private File currentDir;

    /**
     * Bottom margin the info bar was last animated towards; it holds -1 until the first animation.
     */
    private int currentFileInfoBottomMargin = -1;

    /**
     * Tracks whether up navigation is currently shown, so the action bar options are only
     * rewritten when moving to or from the root.
     */
    private boolean upEnabled = false;

    /**
     * Key for the directory: it holds a path String in the arguments but a File in the saved
     * instance state.
     */
    private static final String DIRECTORY_PATH = "DIRECTORY_PATH";

    public static final String FILES = "FILES";

    public static FileBrowserFragment newInstance(String directoryPath, ArrayList<File> selectedFilePaths) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString(DIRECTORY_PATH, directoryPath);
        args.putSerializable(FILES, selectedFilePaths);
        fragment.setArguments(args);
        return fragment;
    }

    public FileBrowserFragment() {
        // Required empty public constructor
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // The arguments set the initial state; a saved instance state read later in
            // onActivityCreated overrides them.
            this.currentDir = new File(getArguments().getString(DIRECTORY_PATH));
            this.selectedFiles = (List<TypedFile>) getArguments().getSerializable(FILES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filebrowser, container, false);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked file is rebuilt from the path stored on the row's holder, not
                // fetched by position.
                TypedFile f = new TypedFile(((FileAdapter.ViewHolder) view.getTag()).absolutePath);
                if (f.isDirectory()) {
                    navigateTo(f);
                } else {
                    mAdapter.toggleSelectedFile(f);
                }
                updateFilesInfo();
            }
        });

        this.mSelectedFilesInfoView = view.findViewById(R.id.selected_files_info);
        this.mNumSelectedFilesTextView = (TextView) view.findViewById(R.id.num_selected_files_textview);
        ImageButton trashButton = (ImageButton) view.findViewById(R.id.button_trash);
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null clears the whole selection.
                mAdapter.setSelectedFiles(null);
                updateFilesInfo();
            }
        });

        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            this.currentDir = (File) savedInstanceState.getSerializable(DIRECTORY_PATH);
            this.selectedFiles = (List<TypedFile>) savedInstanceState.getSerializable(FILES);
        }

        // The adapter shares the filesInDir list and has selection turned on; navigateTo loads the
        // directory listing afterwards.
        mAdapter = new FileAdapter(getActivity(), R.layout.filebrowser_row, filesInDir, selectedFiles);
        mAdapter.setSelectableMode(true);
        mListView.setAdapter(mAdapter);


        navigateTo(this.currentDir);

        updateFilesInfo();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_filebrowser, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();

        if (itemId == R.id.menu_select) {

            // The selection is copied out of the adapter so that the result carries exactly what
            // the checkboxes show.
            this.selectedFiles = mAdapter.getSelectedFiles();

            Intent intent = new Intent();

            intent.putExtra(FILES, (Serializable) selectedFiles);

            getActivity().setResult(Activity.RESULT_OK, intent);

            getActivity().finish();

            handled = true;

        } else if (itemId == android.R.id.home) {

            // The action bar's up button goes to the parent directory instead of leaving the
            // screen.
            navigateUp();

            handled = true;

        } else {

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Sums the lengths of the selected files and formats the total like FileAdapter, except that
     * exactly 1024 bytes still reads "1024 bytes" here. For example, files of 600 KB and 700 KB
     * total 1300 KB, which is above 1024, so the bar reads "2 files selected (1 MB)".
     */
    private void updateFilesInfo() {
        int numSelectedFiles = mAdapter.getSelectedFiles().size();
        if (numSelectedFiles > 0) {

            long totalSize = 0;
            for (TypedFile f : mAdapter.getSelectedFiles()) {
                totalSize += f.length();
            }

            String sizeString = "";

            if (totalSize <= 1024) {
                sizeString = Math.round(totalSize) + " bytes";
            } else {
                double result = totalSize / 1024.0;
                if (result > 1024.0) {
                    sizeString = Math.round(result / 1024.0) + " MB";
                } else {
                    sizeString = Math.round(result) + " KB";
                }
            }

            mNumSelectedFilesTextView.setText(numSelectedFiles + " file" + (numSelectedFiles == 1 ? " selected" : "s selected") + " (" + sizeString + ")");
            showFilesInfo();
        } else {
            // With nothing selected, the list padding is dropped at once rather than after the
            // hide animation ends.
            mListView.setPadding(0, 0, 0, 0);
            hideFilesInfo();
        }
    }

    /**
     * Slides the info bar from fromYDelta to toYDelta over 200 ms and then makes the move
     * permanent through layout. The animation does not keep its end transform, so when it ends the
     * bar's bottom margin and the list's bottom padding are set to their final values. After any
     * running animation is cleared, a call whose target margin equals the last one starts nothing.
     */
    private void animateFilesInfoView(float fromYDelta, float toYDelta, final int bottomMarginAfterAnimation, final int listViewBottomPaddingAfterAnimation) {
        mSelectedFilesInfoView.clearAnimation();

        if (currentFileInfoBottomMargin != bottomMarginAfterAnimation) {
            currentFileInfoBottomMargin = bottomMarginAfterAnimation;

            Animation showFilesInfoAnimation = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
            showFilesInfoAnimation.setDuration(200);
            showFilesInfoAnimation.setFillEnabled(true);
            showFilesInfoAnimation.setFillAfter(false);
            showFilesInfoAnimation.setFillBefore(false);
            showFilesInfoAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            showFilesInfoAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSelectedFilesInfoView.getLayoutParams();
                    params.bottomMargin = bottomMarginAfterAnimation;
                    mSelectedFilesInfoView.setLayoutParams(params);
                    mListView.setPadding(0, 0, 0, listViewBottomPaddingAfterAnimation);
                }
            });
            mSelectedFilesInfoView.startAnimation(showFilesInfoAnimation);
        }
    }

    private void showFilesInfo() {
        // Showing moves the bar up by 50 dp, rests it at a bottom margin of 0 and pads the list's
        // bottom by the bar's height.
        animateFilesInfoView(0, -Utils.convertDpToPixel(50, getActivity()), 0, getActivity().getResources().getDimensionPixelSize(R.dimen.selected_files_info_height));
    }

    private void hideFilesInfo() {
        // Hiding moves the bar down by 50 dp, parks it at a negative bottom margin equal to its
        // height, and removes the list padding.
        animateFilesInfoView(0, Utils.convertDpToPixel(50, getActivity()), -getActivity().getResources().getDimensionPixelSize(R.dimen.selected_files_info_height), 0);
    }

    private void navigateTo(File f) {
        if (f != null) {
            this.currentDir = f;
            File[] fs = f.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Names starting with a dot are skipped, so hidden files and folders are not
                    // listed.
                    return !pathname.getName().startsWith(".");
                }
            });
            // listFiles returns null when the path cannot be listed; currentDir still changes, but
            // the list and title keep showing the previous directory.
            if (fs != null) {
                filesInDir = filesToTypedFiles(Arrays.asList(fs));
                getActivity().getActionBar().setTitle(currentDir.getName());
                mAdapter.setFiles(filesInDir);
            }
            checkEnableUpNavigation();
        }
    }

    private List<TypedFile> filesToTypedFiles(List<File> files) {
        List<TypedFile> typedFiles = new ArrayList<TypedFile>();
        for (File f : files) {
            typedFiles.add(new TypedFile(f));
        }
        return typedFiles;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // getParent is null at the root, so there the press is left to the activity. For example,
        // back from /sdcard goes to /, and back from / finishes the activity.
        if (currentDir.getParent() != null) {
            handled = true;
            navigateUp();
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The current directory and the adapter's live selection are both saved and read back in
        // onActivityCreated.
        savedInstanceState.putSerializable(DIRECTORY_PATH, currentDir);
        savedInstanceState.putSerializable(FILES, (Serializable) mAdapter.getSelectedFiles());
        super.onSaveInstanceState(savedInstanceState);
    }

    private void navigateUp() {
        navigateTo(currentDir.getParentFile());
    }

    private void checkEnableUpNavigation() {
        // Switching only on a state change avoids resetting the options on every navigation; at
        // the root, home and up are dropped and only the title stays.
        if (!upEnabled && currentDir.getParent() != null) {
            upEnabled = true;
            getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        } else if (upEnabled && currentDir.getParent() == null) {
            upEnabled = false;
            getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

}
