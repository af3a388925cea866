/*
 * Lists transferred documents in an expandable list, one group per transfer unit, filtered by the
 * direction passed in the launching intent. The activity reads the direction, sets the action bar
 * title and, on first creation only, adds a fragment that carries the direction as an argument. On
 * every resume the fragment loads units from DataManager and shows either the list or an
 * empty-text view. Between resume and pause it is registered with SharingInitiator for change
 * callbacks, and each callback reloads the adapter. Taps open the stored file, and a long-press
 * selection mode lets the user share the chosen files again or delete them.
 */
package com.allaza.quabefen.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;

import com.allaza.quabefen.adapter.TransferUnitAdapter;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.data.TransferUnitChangeListener;
import com.allaza.quabefen.navigation.QuabeFenNavigationActivity;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.DIRECTION;
import com.allaza.quabefen.utils.FileHelper;

import java.util.ArrayList;
import java.util.List;

public class DocumentsActivity extends QuabeFenNavigationActivity {
    private DocumentsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is used as an index into DIRECTION.values(), and BOTH's value is used when the
        // extra is absent, so the value must fall inside the enum's range or the lookup throws
        // ArrayIndexOutOfBoundsException.
        DIRECTION direction = DIRECTION.values()[getIntent().getIntExtra(Constants.DIRECTION, DIRECTION.BOTH.getValue())];
        setTitle(direction);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only the first time.
        if (savedInstanceState == null) {
            fragment = DocumentsFragment.newInstance(direction.getValue());
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

    }

    /**
     * Any direction other than INCOMING or OUTGOING, such as BOTH, gets the "Recent Documents"
     * title.
     */
    private void setTitle(DIRECTION direction) {
        switch (direction) {
            case INCOMING:
                getActionBar().setTitle("Received Documents");
                break;
            case OUTGOING:
                getActionBar().setTitle("Shared Documents");
                break;
            default:
                getActionBar().setTitle("Recent Documents");
                break;
        }
    }

    /**
     * Reads its direction from the arguments bundle, so the framework can rebuild it with the same
     * filter.
     */
    public static class DocumentsFragment extends Fragment implements TransferUnitChangeListener {

        private DIRECTION direction;
        private ExpandableListView lv;
        private TextView emptyListTextView;
        private TransferUnitAdapter tuAdapter;
        private GroupClickListener groupClickListener = new GroupClickListener();
        private ChildClickListener childClickListener = new ChildClickListener();
        /**
         * True while the multi-choice action mode is open; the click listeners check it so that
         * taps during selection do not open files.
         */
        private boolean actionMode = false;
        /**
         * Id returned by SharingInitiator's registration and needed to unregister; -1 means not
         * registered.
         */
        private int tuChangeListenerId = -1;

        /**
         * The direction is stored as its int value in the arguments so it survives framework
         * recreation.
         */
        public static DocumentsFragment newInstance(int direction) {
            DocumentsFragment myFragment = new DocumentsFragment();

            Bundle args = new Bundle();
            args.putInt(Constants.DIRECTION, direction);
            myFragment.setArguments(args);

            return myFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Same index lookup as in the activity, defaulting to BOTH when the argument is
            // missing.
            direction = DIRECTION.values()[getArguments().getInt(Constants.DIRECTION, DIRECTION.BOTH.getValue())];
            // The instance is retained across configuration changes, so direction, adapter and
            // listener id are kept while onCreateView rebuilds the views.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_transferunit_list, container, false);
            emptyListTextView = (TextView) rootView.findViewById(R.id.no_documents_textview);
            lv = (ExpandableListView) rootView.findViewById(R.id.listview);
            lv.setOnGroupClickListener(new GroupClickListener());
            lv.setOnChildClickListener(new ChildClickListener());
            // With modal multi-choice, a long press starts an ActionMode whose callbacks below
            // switch the adapter's choice mode on and off.
            lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Returns true for the two handled items; anything else returns false so the
                    // click is not consumed.
                    boolean rv = true;

                    switch (item.getItemId()) {
                        case R.id.menu_share:
                            Intent shareIntent = new Intent(getActivity(), QuabeFenMainActivity.class);
                            shareIntent.setAction(Constants.ACTION_SHARE_AGAIN);
                            // QuabeFenMainActivity hands this "FILES" extra to the picker through
                            // ACTION_SHARE_AGAIN.
                            shareIntent.putExtra("FILES", tuAdapter.getSelectedFiles());
                            startActivity(shareIntent);
                            // Finishing the mode triggers onDestroyActionMode, which takes the
                            // adapter out of choice mode.
                            mode.finish();
                            break;
                        case R.id.menu_delete:
                            // The adapter's selected status entries are copied into a new list
                            // before DataManager deletes them.
                            DataManager.getInstance().deleteTransferTransmittables(new ArrayList<>(tuAdapter.getSelectedTTS()));
                            mode.finish();
                            break;
                        default:
                            rv = false;
                            break;
                    }
                    return rv;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Both create and prepare switch choice mode on and set the flag, so the state
                    // holds whether the framework calls one or both.
                    tuAdapter.setChoiceMode(true);
                    actionMode = true;
                    mode.getMenuInflater().inflate(R.menu.menu_selected_files, menu);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Clearing the flag and the adapter's choice mode restores normal tap
                    // handling.
                    actionMode = false;
                    tuAdapter.setChoiceMode(false);
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    tuAdapter.setChoiceMode(true);
                    actionMode = true;
                    // Returning false reports that the menu was not changed.
                    return false;
                }
            });
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloaded on every resume, so the list shows transfers that changed while the
            // fragment was in the background.
            List<TransferUnit> transferUnits = getTransferUnits();

            // A new adapter is built only when units exist; with an empty result the list is
            // hidden behind the empty text and any earlier adapter stays attached.
            if (transferUnits.size() > 0) {
                tuAdapter = new TransferUnitAdapter(transferUnits);
                lv.setAdapter(tuAdapter);
                lv.setVisibility(View.VISIBLE);
                emptyListTextView.setVisibility(View.GONE);
            } else {
                lv.setVisibility(View.GONE);
                emptyListTextView.setVisibility(View.VISIBLE);
            }

            // The -1 guard prevents a second registration if onResume runs again before onPause
            // has cleared the id.
            if (tuChangeListenerId == -1) {
                tuChangeListenerId = SharingInitiator.getInstance().registerTransferUnitChangeListener(this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregistering on every pause stops change callbacks while the fragment is off
            // screen; resetting the id lets the next resume register again.
            if (tuChangeListenerId != -1) {
                SharingInitiator.getInstance().unregisterTransferUnitChangeListener(tuChangeListenerId);
                tuChangeListenerId = -1;
            }
        }

        /**
         * Chooses the DataManager query by direction: INCOMING gives received units, OUTGOING sent
         * units, and any other value, such as BOTH, the finished units.
         */
        private List<TransferUnit> getTransferUnits() {
            List<TransferUnit> receivedTransferUnits;
            switch (direction) {
                case INCOMING:
                    receivedTransferUnits = DataManager.getInstance().getReceivedTransferUnits();
                    break;
                case OUTGOING:
                    receivedTransferUnits = DataManager.getInstance().getSentTransferUnits();
                    break;
                default:
                    receivedTransferUnits = DataManager.getInstance().getFinishedTransferUnits();
                    break;
            }
            return receivedTransferUnits;
        }

        @Override
        public void onTransferUnitChanged(TransferUnit tu) {
            // With no adapter, which happens when the list was empty at every resume so far, a
            // change is ignored until a later resume builds one.
            if (tuAdapter != null) {
                tuAdapter.reload(getTransferUnits());
            }
        }

        private class ChildClickListener implements ExpandableListView.OnChildClickListener {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                boolean rv = false;
                // Outside selection mode the row's view holder supplies the transmittable and
                // transfer ids, which DataManager resolves to the status entry holding the file's
                // absolute path; returning true consumes the click, while in selection mode false
                // leaves the tap to the list.
                if (!actionMode) {
                    TransferUnitAdapter.ChildViewHolder holder = (TransferUnitAdapter.ChildViewHolder) v.getTag();
                    Transmittable transmittable = DataManager.getInstance().getTransmittable(holder.transmittableId);
                    Transfer transfer = DataManager.getInstance().getTransfer(holder.transferId);
                    TransferTransmittableStatus tts = DataManager.getInstance().getTransferTransmittableStatus(transfer, transmittable);
                    FileHelper.showFile(getActivity(), tts.getAbsolutePath());
                    rv = true;
                }
                return rv;
            }
        }

        private class GroupClickListener implements ExpandableListView.OnGroupClickListener {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves the click to ExpandableListView, which expands or
                // collapses the group; that happens for multi-file units, units not found, and
                // while selection mode is open.
                boolean rv = false;
                if (!actionMode) {
                    TransferUnitAdapter.GroupViewHolder holder = (TransferUnitAdapter.GroupViewHolder) v.getTag();
                    TransferUnit transferUnit = DataManager.getInstance().getTransferUnit(holder.transferUnitId);
                    if (transferUnit != null && transferUnit.getTransmittables() != null) {
                        // a unit with a single file opens that file directly
                        if (transferUnit.getTransmittables().size() == 1) {
                            Transmittable transmittable = transferUnit.getTransmittables().get(0);
                            // The single file is paired with the unit's first transfer to look up
                            // its status entry and stored path.
                            Transfer transfer = transferUnit.getTransferList().get(0);
                            TransferTransmittableStatus tts = DataManager.getInstance().getTransferTransmittableStatus(transfer, transmittable);
                            FileHelper.showFile(getActivity(), tts.getAbsolutePath());
                            rv = true;
                        }
                    }
                }
                return rv;
            }
        }
    }
}
