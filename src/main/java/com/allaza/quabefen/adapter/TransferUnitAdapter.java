package com.allaza.quabefen.adapter;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;
import quabefen.allaza.at.filebrowser.FileTypeFactory;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.utils.FileHelper;
import com.allaza.quabefen.views.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom Adapter to fill a list with all the transfers.
 * It extends the BaseExpandableListAdapter.
 */
public class TransferUnitAdapter extends BaseExpandableListAdapter {

    /**
     * Group order is fixed once in the constructor; reload() replaces this list without sorting it
     * again.
     */
    private List<TransferUnit> transferUnits = new ArrayList<>();
    /**
     * Selection state is held twice: whole units here and single statuses in selectedTTS, so both
     * must be updated together.
     */
    private Set<TransferUnit> selectedTransferUnits = new HashSet<>();
    private Set<TransferTransmittableStatus> selectedTTS = new HashSet<>();
    private boolean choiceMode;

    /**
     * public constructor
     * @param transferUnits the list of transferUnits this adapter is filled with
     */
    public TransferUnitAdapter(List<TransferUnit> transferUnits) {
        // The caller's list is kept, not copied, so the sort below reorders the caller's list too.
        this.transferUnits = transferUnits;

        // sort the transfer units, newest first
        Collections.sort(this.transferUnits, new Comparator<TransferUnit>() {
            @Override
            public int compare(TransferUnit object1, TransferUnit object2) {
                // Units with a null timestamp come last.
                return (object1.getTimestamp() != null && object2.getTimestamp() != null)
                        ? object2.getTimestamp().compareTo(object1.getTimestamp())
                        : Boolean.compare(object1.getTimestamp() == null, object2.getTimestamp() == null);
            }
        });
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    @Override
    public int getGroupCount() {
        return transferUnits.size();
    }

    /**
     * Get the number of children for a specific transferUnit
     * @param groupPosition
     * @return the number of files in transfer unit, 0 if it holds only one file
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int numTransmittables = transferUnits.get(groupPosition).getFinishedTransmittables().size();
        // A unit with exactly one finished file has no children; its file is shown on the group
        // row itself instead.
        return (numTransmittables == 1) ? 0 : numTransmittables;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return transferUnits.get(groupPosition);
    }

    /**
     * Get the finished file at the given position of the transfer unit
     * @param groupPosition
     * @param childPosition
     * @return the transmittable
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return transferUnits.get(groupPosition).getFinishedTransmittables().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return transferUnits.get(groupPosition).getId();

    }

    /**
     * Get the child ID for a specific transfer unit
     * @param groupPosition
     * @param childPosition
     * @return the transmittable ID
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return transferUnits.get(groupPosition).getFinishedTransmittables().get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable because the combined id methods below always return 0.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // The checkbox listeners capture this unit, so they must be rebuilt on every bind or a
        // recycled row would keep selecting the unit it was first created for.
        final TransferUnit tu =  transferUnits.get(groupPosition);
        GroupViewHolder h;
        if( convertView == null )
        {
            h = new GroupViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.transferunit_list_row, parent,false);
            h.transferUnitName = (TextView) convertView.findViewById(R.id.transferunit_name);
            h.transferStatusImg = (ImageView) convertView.findViewById(R.id.transferunit_status);
            h.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            h.deviceImg = (CircleImageView) convertView.findViewById(R.id.device_img);
            h.deviceImg.setBorderWidth(0);
            h.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            h.folderImg = (ImageView) convertView.findViewById(R.id.folder);
            h.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            h.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selectTransferUnit(isChecked, tu);
                }
            });

        }
        else
        {
            // The tag is set at the end of every bind, so a recycled view always carries its
            // holder.
            h = (GroupViewHolder) convertView.getTag();
        }

        // display check boxes
        if(choiceMode) {
            h.checkBox.setVisibility(View.VISIBLE);

            // remove checkbox listener
            h.checkBox.setOnCheckedChangeListener(null);
            if(selectedTransferUnits.contains(tu)) {
                h.checkBox.setChecked(true);
            } else {
                h.checkBox.setChecked(false);
            }

            // add checkbox listener
            h.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selectTransferUnit(isChecked, tu);
                }
            });
        } else {
            h.checkBox.setVisibility(View.GONE);
        }

        // prepare the ViewHolder
        h.transferUnitId = tu.getId();

        // set the timestamp
        Date timestamp = tu.getTimestamp();
        // Stays empty when there is no timestamp, so the fallback title reads "Files sent at "
        // with nothing after it.
        String timestampString = "";
        if(timestamp != null) {
            // Pattern "dd/MM/yyyy HH:mm" renders, for example, 5 March 2021 14:07 as "05/03/2021
            // 14:07" in the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            timestampString = dateFormat.format(timestamp);
        }
        h.timestamp.setText(timestampString);

        // if tu has only one transmittable show transmittable name
        if(tu.getFinishedTransmittables().size() == 1) {

            Transmittable transmittable = tu.getFinishedTransmittables().get(0);
            // Uses the first transfer of the unit to look up the status for the single file.
            TransferTransmittableStatus tts = DataManager.getInstance().getTransferTransmittableStatus(tu.getTransferList().get(0), transmittable);
            h.transferUnitName.setText(tts.getName());
            h.folderImg.setImageResource(FileTypeFactory.getFileType(tts.getFile()).getIconResource());
        } else {

            if (tu.getName() != null && !tu.getName().isEmpty()) {
                h.transferUnitName.setText(tu.getName());
            } else {
                if (tu.getOutgoing()) {
                    h.transferUnitName.setText("Files sent at " + timestampString);
                } else {
                    h.transferUnitName.setText("Files received at " + timestampString);
                }
            }

            h.folderImg.setImageResource(isExpanded ? R.drawable.icon_folder_expanded : R.drawable.icon_folder);
        }

        if (tu.getOutgoing()) {
            h.deviceName.setText("to " + tu.getShortenedDeviceNames());
        } else {
            h.deviceName.setText("from " + tu.getShortenedDeviceNames());
        }

        setDeviceImage(h.deviceImg, tu);
        // The returned view is the one passed in, so the holder field keeps the same view.
        h.transferStatusImg = setTransferStatus(h.transferStatusImg, tu.getStatus());
        convertView.setTag(h);

        return convertView;
    }

    /**
     * Selecting a unit selects every status of every transfer in it; deselecting removes all of
     * them, including ones checked one by one.
     */
    private void selectTransferUnit(boolean select, TransferUnit tu) {
        // select
        List<Transfer> transfers = tu.getTransferList();
        if (select) {
            selectedTransferUnits.add(tu);
            // add transfer unit to selected ones
            for (Transfer t : transfers) {
                List<TransferTransmittableStatus> stati = t.getTransferTransmittableStatusList();
                for(TransferTransmittableStatus tts : stati) {
                    selectedTTS.add(tts);
                }
            }
            // remove
        } else {
            selectedTransferUnits.remove(tu);
            // delete transfer unit from selected ones
            for (Transfer t : transfers) {
                List<TransferTransmittableStatus> stati = t.getTransferTransmittableStatusList();
                for(TransferTransmittableStatus tts : stati) {
                    selectedTTS.remove(tts);
                }
            }
        }
    }

    /**
     * Display transfer status
     * @param v the status image view
     * @param state the transfer state ordinal, may be null
     * @return the image view
     */
    private ImageView setTransferStatus(ImageView v, Integer state) {

        if (state == null) {
            v.setImageDrawable(null);
        } else {
            // The stored state is an ordinal, so reordering FILETRANSFER_STATE would change how
            // saved states are shown; a value outside the enum range throws.
            Transfer.FILETRANSFER_STATE status = Transfer.FILETRANSFER_STATE.values()[state.intValue()];
            switch (status) {
                case REQUESTED:
                case ACCEPTED:
                case SENDING:
                    v.setImageResource(R.drawable.icon_transfer_progress);
                    break;

                case FINISHED:
                    v.setImageDrawable(null);
                    break;

                case FAILED:
                case DECLINED:
                case CANCELED:
                    v.setImageResource(R.drawable.icon_transfer_failure);
                    break;

                // Any other state leaves the image from the previous bind in place on a recycled
                // row.
                default:
                    break;
            }
        }

        return v;
    }

    /**
     * Display thumbnail picture of a device
     * @param v the device image view
     * @param tu the transfer unit
     * @return the image view, null if the transfer unit has no devices
     */
    private ImageView setDeviceImage(ImageView v, TransferUnit tu) {
        List<Device> devices = tu.getDevices();
        if (devices != null && !devices.isEmpty()) {
            File f = devices.get(0).getProfileImageFile();
            // Without an image file the view is hidden.
            if (f.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                v.setImageBitmap(bm);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        } else {
            // With no devices the view is hidden too; the caller ignores the return value.
            v.setVisibility(View.GONE);
            v = null;
        }
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Transmittable t = transferUnits.get(groupPosition).getFinishedTransmittables().get(childPosition);
        // Child rows always look up their status through the unit's first transfer.
        final Transfer transfer = transferUnits.get(groupPosition).getTransferList().get(0);
        final TransferTransmittableStatus tts = DataManager.getInstance().getTransferTransmittableStatus(transfer, t);

        ChildViewHolder h;
        if( convertView == null )
        {
            h = new ChildViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.transfer_list_row, parent,false);
            h.fileType = (ImageView) convertView.findViewById(R.id.filetype);
            h.fileName = (TextView) convertView.findViewById(R.id.filename);
            h.fileSize = (TextView) convertView.findViewById(R.id.filesize);
            h.timestamp= (TextView) convertView.findViewById(R.id.timestamp);
            h.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            h.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(isChecked){
                        selectedTTS.add(tts);
                    } else {
                        selectedTTS.remove(tts);
                    }

                    updateTransferUnitCheckedStatus(isChecked, tts);
                }
            });
        }
        else
        {
            h = (ChildViewHolder) convertView.getTag();
        }

        // display check boxes
        if(choiceMode) {
            h.checkBox.setVisibility(View.VISIBLE);

           // remove checkbox listener
            h.checkBox.setOnCheckedChangeListener(null);
            if(selectedTTS.contains(tts)) {
                h.checkBox.setChecked(true);
            } else {
                h.checkBox.setChecked(false);
            }

            // add checkbox listener
            h.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        selectedTTS.add(tts);
                    } else {
                        selectedTTS.remove(tts);
                    }

                    updateTransferUnitCheckedStatus(isChecked, tts);
                }
            });
        } else {
            h.checkBox.setVisibility(View.GONE);
        }

        // prepare view holder, set tags
        h.transmittableId = t.getId();
        h.transferId = transfer.getId();
        h.fileName.setText(tts.getName());
        h.fileSize.setText(""+FileHelper.getFileSizeString(t.getFilesize().longValue()));
        h.fileType.setImageResource(FileTypeFactory.getFileType(tts.getFile()).getIconResource());
        convertView.setTag(h);

        return convertView;
    }

    /**
     * Check whether all child checkboxes are checked or not. If all checkboxes of the transfer unit are checked the transfer unit checkbox is checked too
     * @param checked
     * @param status
     */
    private void updateTransferUnitCheckedStatus(boolean checked, TransferTransmittableStatus status) {

        // check if all selected
        TransferUnit tu = status.getTransfer().getTransferUnit();

        boolean notAll = false;
        List<Transfer> transfers = tu.getTransferList();
        for(Transfer t : transfers) {
            List<TransferTransmittableStatus> stati = t.getTransferTransmittableStatusList();
            for(TransferTransmittableStatus tts : stati) {
                // While checking, any status not yet selected means the unit is not complete;
                // unchecking any status means the unit is no longer complete.
                if(checked) {
                    if (!selectedTTS.contains(tts)) {
                        notAll = true;
                    }
                }
            }
        }

        if(!notAll) {
            if(checked && !selectedTransferUnits.contains(tu)){
                selectedTransferUnits.add(tu);
            } else if(!checked && selectedTransferUnits.contains(tu)){
                selectedTransferUnits.remove(tu);
            }

            // Refreshing only when the unit state may flip redraws the group checkbox without
            // rebinding on every single child click.
            notifyDataSetChanged();
        }
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Every row gets the same combined id; together with hasStableIds false this stops the
        // list from matching rows by id.
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Always false, even with no units.
        return false;
    }


    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    /**
     * Neither selection set is cleared, so entries for units no longer listed stay selected.
     */
    public void reload(List<TransferUnit> transferUnits) {
        this.transferUnits = transferUnits;
        notifyDataSetChanged();
    }

    public void setCheckedPosition(int position, boolean checked){

    }

    public Set<TransferUnit> getSelectedTransferUnits() {
        // The live set is returned, so callers changing it change what rows show as checked.
        return selectedTransferUnits;
    }

    public void setSelectedTransferUnits(Set<TransferUnit> selectedTransferUnits) {
        this.selectedTransferUnits = selectedTransferUnits;
    }

    public Set<TransferTransmittableStatus> getSelectedTTS() {
        return selectedTTS;
    }

    public void setSelectedTTS(Set<TransferTransmittableStatus> selectedTTS) {
        this.selectedTTS = selectedTTS;
    }

    /**
     * get the files belonging to the selected transmittables
     * @return list of files
     */
    public ArrayList<TypedFile> getSelectedFiles() {
        // A set drops duplicate paths; files that no longer exist on disk are skipped.
        Set<TypedFile> files = new HashSet<>();
        for(TransferTransmittableStatus tts : selectedTTS) {
            // Builds each file from the stored absolute path, not from the Transmittable.
            TypedFile f = new TypedFile(tts.getAbsolutePath());
            if ( f.exists()) {
                files.add(f);
            }
        }
        return new ArrayList<>(files);
    }

    /**
     * @param choiceMode true - choice mode is enabled, false - else
     */
    public void setChoiceMode(boolean choiceMode) {
        this.choiceMode = choiceMode;
        // Rebinding every row shows or hides the checkboxes at once.
        notifyDataSetChanged();
    }

    /**
     * class to hold all view elements of the group (transfer unit) row
     * Enables fast view lookups
     */
    public static class GroupViewHolder {
        public long transferUnitId;
        public TextView transferUnitName;
        public ImageView transferStatusImg;
        public TextView deviceName;
        public CircleImageView deviceImg;
        public TextView timestamp;
        public ImageView folderImg;
        public CheckBox checkBox;
    }

    /**
     * class to hold all view elements of a row
     * Enables fast view lookups
     */
    public static class ChildViewHolder {

        public long transmittableId;
        public long transferId;
        public ImageView fileType;
        public TextView fileName;
        public TextView timestamp;
        public TextView fileSize;
        public CheckBox checkBox;
    }

}
