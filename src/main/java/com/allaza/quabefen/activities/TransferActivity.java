/*
 * Shows one stored transfer unit, looked up through DataManager by the id in the TRANSFER_UNIT
 * extra and titled with its name or, when that is null or empty, its timestamp. The nested
 * fragment reloads the same unit by id and lists its transmittables. On a tap it either toggles
 * the row's check in selectable mode or opens the file recorded for that transmittable in the
 * unit's first transfer.
 */
package com.allaza.quabefen.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.TransferUnit;

import com.allaza.quabefen.adapter.TransmittableAdapter;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.navigation.QuabeFenNavigationActivity;
import com.allaza.quabefen.utils.FileHelper;

import java.text.SimpleDateFormat;

public class TransferActivity extends QuabeFenNavigationActivity {

    private TransferActivityFragment fragment;

    /**
     * Pattern is day/month/year with a 24-hour clock, used as the fallback title.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long tuID = this.getIntent().getLongExtra("TRANSFER_UNIT", 0);
        TransferUnit tu = DataManager.getInstance().getTransferUnit(tuID);

        if (tu.getName() != null && !tu.getName().isEmpty()) {
            this.setTitle(tu.getName());
        } else {
            this.setTitle(dateFormat.format(tu.getTimestamp()));
        }

        // Only a first start adds the fragment; after recreation the framework restores the
        // existing one instead of stacking a second.
        if (savedInstanceState == null) {
            fragment = TransferActivityFragment.newInstance(tu);
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }


    /**
     * Fragment listing the transmittables of a transfer unit.
     */
    public static class TransferActivityFragment extends Fragment {

        TransferUnit transferUnit;

        private ListView lv;

        private TransmittableAdapter adapter;

        /**
         * Only the id is stored in the arguments; the fragment fetches the unit again from
         * DataManager in onCreate.
         */
        public static TransferActivityFragment newInstance(TransferUnit tu) {
            TransferActivityFragment myFragment = new TransferActivityFragment();

            Bundle args = new Bundle();
            args.putLong("TRANSFER_UNIT", tu.getId());
            myFragment.setArguments(args);

            return myFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            long tuID = this.getArguments().getLong("TRANSFER_UNIT");
            transferUnit = DataManager.getInstance().getTransferUnit(tuID);

            // The retained instance keeps transferUnit and the adapter across configuration
            // changes, and onCreate is not called again for it then.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate layout for this fragment's view
            View rootView = inflater.inflate(R.layout.fragment_transfer, container, false);
            lv = (ListView) rootView.findViewById(R.id.transmittable_list);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In selectable mode a tap only flips the check, and the row's checkbox is set
                    // directly from the adapter's checked set so the list need not be redrawn.
                    if (adapter.isSelectableMode()) {
                        adapter.toggleCheckedPosition(position);
                        CheckBox box = (CheckBox) view.findViewById(android.support.v7.appcompat.R.id.checkbox);
                        box.setChecked(adapter.getCheckedPositions().contains(position));
                    } else {
                        // Position indexes the unit's transmittables, the same list the adapter
                        // shows, and the status comes from the first transfer, so that list must
                        // hold at least one entry.
                        TransferTransmittableStatus tts = DataManager.getInstance().getTransferTransmittableStatus(
                                transferUnit.getTransferList().get(0),
                                transferUnit.getTransmittables().get(position));
                        FileHelper.showFile(getActivity(), tts.getAbsolutePath());
                    }
                }
            });
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Created once the activity exists, after onCreateView set lv; the adapter gets the
            // first transfer, matching the lookup used on tap.
            adapter = new TransmittableAdapter(getActivity(), transferUnit.getTransmittables(), transferUnit.getTransferList().get(0));
            lv.setAdapter(adapter);
        }
    }
}
