/*
 * Backs a checkable list of transmittables for one transfer, drawing each row's name and file-type
 * icon from the status that DataManager finds for that transfer and item. The selection is kept
 * twice, as full-list indexes in checkedPositions and as items in selectedTransmittables, and
 * every setter updates both together. In hide mode rows come from checkedTransmittables, a
 * snapshot of the selected items, so getView and getCount switch source together while checkbox
 * state is still looked up by full-list index.
 */
package com.allaza.quabefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.Transmittable;
import quabefen.allaza.at.filebrowser.FileTypeFactory;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.utils.FileHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom Adapter to fill a list with all the transmittables.
 */
public class TransmittableAdapter extends ArrayAdapter<Transmittable> {

    List<Transmittable> transmittables = new ArrayList<>();
    /**
     * Checked state is keyed by list position; replacing the list clears it.
     */
    private Set<Integer> checkedPositions = new HashSet<>();
    /**
     * Holds the items at the checked positions; being a HashSet, equal items collapse into one and
     * list order is not kept.
     */
    private Set<Transmittable> selectedTransmittables = new HashSet<>();
    /**
     * Snapshot of selectedTransmittables taken by setHideUncheckedItems; while unchecked items are
     * hidden, row positions index into this list.
     */
    private List<Transmittable> checkedTransmittables = new ArrayList<>();
    private boolean selectableMode = false;
    private boolean hideUncheckedItems = false;
    private Transfer transfer;

    /**
     * transfer is the key paired with each item to look up its status in every row.
     */
    public TransmittableAdapter(Context context, List<Transmittable> objects, Transfer transfer) {
        super(context, R.layout.list_row_file, objects);
        this.transmittables = objects;
        this.transfer = transfer;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder h;
        // A recycled row already carries its holder as tag; a new row is inflated and its views
        // are looked up once.
        if( convertView == null )
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_file, parent,false);
            h = new ViewHolder();
            h.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            h.imagetype = (ImageView) convertView.findViewById(R.id.img_filetype);
            h.filename = (TextView) convertView.findViewById(R.id.filename);
            h.filesize = (TextView) convertView.findViewById(R.id.filesize);
        }
        else
        {
            h = (ViewHolder) convertView.getTag();
        }

        Transmittable transmittable;
        if(hideUncheckedItems) {
            // show only checked items (selected transmittables)
            transmittable = checkedTransmittables.get(position);
        } else {
            transmittable = transmittables.get(position);
        }
        final TransferTransmittableStatus tts = DataManager.getInstance().getTransferTransmittableStatus(transfer, transmittable);
        // checked state is kept by full-list index
        final int listPosition = hideUncheckedItems ? transmittables.indexOf(transmittable) : position;

        // Example: with items A, B, C and B, C checked, hide mode shows B as row 0; indexOf gives
        // 1, so checkedPositions is asked for 1, not 0. indexOf returns the first equal item's
        // index.
        h.checkbox.setVisibility(selectableMode? View.VISIBLE : View.GONE);
        h.checkbox.setFocusable(true);
        // remove the listener of a recycled row before restoring the checked state
        h.checkbox.setOnCheckedChangeListener(null);
        if(checkedPositions.contains(listPosition)) {
            h.checkbox.setChecked(true);
        } else {
            h.checkbox.setChecked(false);
        }

        h.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes through the full-list index, so a check made in hide mode still holds
                // once all items are shown again.
                setCheckedPosition(listPosition, isChecked);
            }
        });

        h.filename.setText(tts.getName());
        h.filesize.setText(FileHelper.getFileSizeString(transmittable.getFilesize().longValue()));
        h.imagetype.setImageResource(FileTypeFactory.getFileType(tts.getName()).getIconResource());
        // The holder is stored as the view's tag, so a row's item id can be read back from the
        // view.
        h.transmittableId = transmittable.getId();

        convertView.setTag(h);

        return convertView;
    }

    @Override
    public int getCount() {
        // While unchecked items are hidden, rows come from the snapshot list.
        return hideUncheckedItems ? checkedTransmittables.size() : transmittables.size();
    }

    public void setTransmittables(List<Transmittable> items) {
        // Checked positions belong to the old list, so the selection starts empty.
        checkedPositions.clear();
        selectedTransmittables.clear();
        // Empties the ArrayAdapter's own contents before adding the new items, so both it and
        // transmittables hold the new list. The hide-mode snapshot is left as it was.
        super.clear();
        this.transmittables = items;
        super.addAll(this.transmittables);
    }

    /**
     * set a position in the list to be checked
     * @param position
     * @param checked
     */
    public void setCheckedPosition(int position, boolean checked) {
        // position is a full-list index; an index past the end of transmittables throws from get.
        // Checking an already checked index changes nothing, since both holders are sets. No
        // refresh is triggered.
        if(checked) {
            checkedPositions.add(position);
            selectedTransmittables.add(transmittables.get(position));
        } else {
            checkedPositions.remove(position);
            selectedTransmittables.remove(transmittables.get(position));
        }
    }

    /**
     * toggle selection of item at specified position
     * @param position
     */
    public void toggleCheckedPosition(int position) {
        // Same bookkeeping as setCheckedPosition, with the current state choosing the branch;
        // toggling index 2 twice leaves it unchecked.
        if(checkedPositions.contains(position)) {
            checkedPositions.remove(position);
            selectedTransmittables.remove(transmittables.get(position));
        } else {
            checkedPositions.add(position);
            selectedTransmittables.add(transmittables.get(position));
        }
    }

    public void setHideUncheckedItems(boolean hideUncheckedItems) {
        this.hideUncheckedItems = hideUncheckedItems;
        // The snapshot is retaken on every call, even when turning hide mode off; checks made
        // while hidden do not change which rows show until this runs again. Its order follows
        // HashSet iteration, not list order.
        checkedTransmittables = new ArrayList<>(selectedTransmittables);
        notifyDataSetChanged();
    }

    public boolean isSelectableMode() {
        return selectableMode;
    }

    /**
     * Only stored; rows pick it up when they are next drawn.
     */
    public void setSelectableMode(boolean selectable) {
        this.selectableMode = selectable;
    }

    public ArrayList<Transmittable> getSelectedTransmittables() {
        // Returns a new list, so a caller can change it without touching the selection.
        return new ArrayList<>(selectedTransmittables);
    }

    /**
     * get all the selected positions
     * @return the checked positions
     */
    public Set<Integer> getCheckedPositions() {
        // Returns the live set, so changes made by a caller alter the checked rows without
        // updating selectedTransmittables.
        return checkedPositions;
    }



    /**
     * class to hold all view elements of a row. Enables fast view lookups.
     */
    public static class ViewHolder
    {
        public long transmittableId;
        public CheckBox checkbox;
        public ImageView imagetype;
        public TextView filename;
        public TextView filesize;
    }
}
