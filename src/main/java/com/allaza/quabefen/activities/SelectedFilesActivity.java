/*
 * Shows a list of files passed in through the FILES extra, lets the user remove entries by
 * multi-selecting them, and returns the edited list as the activity result. The hosting activity
 * holds the result list and sets it again with RESULT_OK on every change. The nested fragment
 * keeps its own copy for display and reports each removal back through the listener interface the
 * activity implements. Both save the list in their instance state under the same key, so edits
 * survive recreation.
 */
package com.allaza.quabefen.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.adapter.FilesAdapter;
import com.allaza.quabefen.utils.FileHelper;

import java.util.ArrayList;
import java.util.Set;

public class SelectedFilesActivity extends Activity implements FileSelectionListener {

    public final static String FILES_ARGUMENT = "FILES";
    /**
     * Current list returned to the caller. It is replaced on removals and appended to on
     * additions, and each change is followed by a new result.
     */
    private ArrayList<TypedFile> files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_files);
        // The FILES extra is required; a missing extra fails here. After recreation the edited
        // list and its result are restored, and the fragment is only added on a first start.
        this.files = (ArrayList<TypedFile>) this.getIntent().getExtras().getSerializable(FILES_ARGUMENT);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, SelectedFilesFragment.newInstance(this.files))
                    .commit();
        } else {
            // The saved list replaces the one from the intent, so removals made before recreation
            // are not lost.
            this.files = (ArrayList<TypedFile>) savedInstanceState.getSerializable(FILES_ARGUMENT);
            // A recreated activity starts without a result, so it is set again here from the
            // restored list.
            this.updateResult();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(FILES_ARGUMENT, this.files);
    }



    @Override
    public void onFilesSelected(ArrayList<TypedFile> files) {
        // Takes over the list object passed in, which after a removal is the fragment's newly
        // built list, rather than copying it.
        this.files = files;
        this.updateResult();
    }

    @Override
    public void onFileAdded(TypedFile file) {
        this.files.add(file);
        this.updateResult();
    }

    /**
     * Called after every change so that, whenever the activity finishes, the caller gets RESULT_OK
     * with the latest list under FILES; an empty list is returned as is.
     */
    private void updateResult() {
        // Prepare data intent
        Intent resultIntent = new Intent();
        resultIntent.putExtra(FILES_ARGUMENT, this.files);
        // Activity finished ok, return the data
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Fragment listing the selected files, with multi-selection to remove them.
     */
    public static class SelectedFilesFragment extends Fragment {

        // UI elements
        private ListView lv;

        // Activity callback
        private FileSelectionListener fileListener;

        // Private data
        ArrayList<TypedFile> files = new ArrayList<>();
        private FilesAdapter adapter;

        /**
         * Passes the list through arguments so the framework can rebuild the fragment with its
         * no-argument constructor and still find the data.
         */
        public static SelectedFilesFragment newInstance(ArrayList<TypedFile> files) {
            SelectedFilesFragment f = new SelectedFilesFragment();
            Bundle args = new Bundle();
            args.putSerializable(FILES_ARGUMENT, files);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Get data from arguments, or the edited list after recreation
            this.files = (ArrayList<TypedFile>) (savedInstanceState == null ? this.getArguments() : savedInstanceState).getSerializable(FILES_ARGUMENT);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putSerializable(FILES_ARGUMENT, this.files);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host must implement the listener; any other activity makes this cast throw
            // ClassCastException.
            this.fileListener = (FileSelectionListener) activity;
        }



        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate layout for this fragment's view
            View rootView = inflater.inflate(R.layout.fragment_selected_files, container, false);
            // Retrieve UI components
            this.lv  = (ListView) rootView.findViewById(R.id.listview);
            // Set listeners
            this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position indexes the fragment's own list, which the adapter also
                    // displays after each removal.
                    FileHelper.showFile(getActivity(), SelectedFilesFragment.this.files.get(position).getAbsolutePath());
                }
            });
            // Multiselection
            this.lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            // Checked rows are mirrored into the adapter as they change. The delete action reads
            // that set, removes those rows and closes the mode, and closing the mode hands the
            // shortened list to the adapter.
            this.lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Get the MenuInflater from the ActionMode
                    MenuInflater inflater = mode.getMenuInflater();
                    // Inflate the correct menu representation
                    inflater.inflate(R.menu.menu_selected_files, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // False tells the framework the menu was left unchanged.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_delete:
                            // Removal comes before finish() because finishing triggers
                            // onDestroyActionMode, which must already see the new list.
                            removeFilesOnCheckedPositions(adapter.getCheckedPositions());
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    if (files != null) {
                        // Runs however the mode ends, including a back press without deleting; the
                        // adapter is reset from the current list either way.
                        adapter.setFiles(files);
                    }

                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    adapter.setCheckedPosition(position, checked);
                }
            });

            return rootView;
        }

        /**
         * Keeps every row whose index is not in the checked set, building a new list rather than
         * removing in place so indexes do not shift mid-loop. For example, files a, b, c, d with
         * positions 1 and 3 checked leave a, c. The new list then goes to the activity as its
         * result.
         */
        private void removeFilesOnCheckedPositions(Set<Integer> checkedPositions) {
            ArrayList<TypedFile> tmp = new ArrayList<>();
            for (int i = 0; i < this.files.size(); i++) {
                if (!checkedPositions.contains(i)) {
                    tmp.add(this.files.get(i));
                }
            }
            this.files = tmp;
            fileListener.onFilesSelected(files);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Built here, after onCreateView set lv and onCreate loaded the list, so both are
            // available.
            adapter = new FilesAdapter(getActivity(), this.files);
            this.lv.setAdapter(adapter);
        }
    }
}
