/*
 * Shows a name-sorted list of devices, each row with a name, a profile picture and a badge, in one
 * of two modes. Outside sharing mode, tapping a picture adds the device to the selected set or
 * takes it out, and the listener is told. In sharing mode, rows show per-device progress and
 * transfer-state badges from two maps that callers fill through updateProgress and
 * updateTransferStateForDevice. Single-row redraws need the list view that getView captures from
 * its parent, so until a row has been bound every update falls back to notifyDataSetChanged.
 * setDevices rebuilds the devices list, the devicesSet lookup and the base adapter's items
 * together.
 */
package com.allaza.quabefen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;

import com.allaza.quabefen.utils.Utils;
import com.allaza.quabefen.views.BadgeCircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceListAdapter extends ArrayAdapter<Device> 
{

	public interface DeviceSelectionListener
	{
		void onDeviceSelectionChange(boolean isSelected, Device d);
	}
	
	/**
	 * Orders devices by name whenever the list is set or grows through add.
	 */
	private final Device.DeviceNameComparator nameComparator = new Device.DeviceNameComparator();
	
	private AbsListView listView;
	private DeviceSelectionListener selectedDeviceListener;
	private List<Device> devices = new ArrayList<Device>();
	/**
	 * Lookup used by add and remove to skip duplicates and unknown devices; as a HashSet it relies
	 * on Device's equals and hashCode.
	 */
	private Set<Device> devicesSet = new HashSet<Device>();
	/**
	 * Replaced wholesale by setSelectedDevices, so taps and clears then act on the caller's set
	 * itself.
	 */
	private Set<Device> selectedDevices;
	/**
	 * Read as a fraction: getView multiplies it by 100, so 0.42 shows as 42 and 1.0 counts as
	 * done.
	 */
	private Map<Device, Float> progressPerDevice = new HashMap<Device, Float>();
	/**
	 * Last reported transfer state per device, turned into a badge icon by
	 * getImageResourceForState.
	 */
	private Map<Device, Transfer.FILETRANSFER_STATE> statePerDevice = new HashMap<Device, Transfer.FILETRANSFER_STATE>();
	
	private int layoutId;
	private boolean sharingMode;			// if we are sharing a file at the moment
	
	public DeviceListAdapter(Context context, int resource, List<Device> objects, DeviceSelectionListener selectedDeviceListener)
	{
		// The base adapter keeps its own list, which setDevices clears and refills.
		super(context, R.layout.device, new ArrayList<Device>());
		setDevices(objects);
		layoutId = resource;
		devicesSet = new HashSet<Device>(devices);
		selectedDevices = new HashSet<Device>();
		this.selectedDeviceListener = selectedDeviceListener;
	}


	/**
	 * Refreshes every row, unlike the single-row path used by updateProgress.
	 */
	public void updateDevice(Device d)
	{
		notifyDataSetChanged();
	}
	
	public void updateProgress(Device d, Float p)
	{
		// A new value replaces the old one; the entry stays until updateTransferStateForDevice
		// removes it or clear runs.
		progressPerDevice.put(d, p);
		updateViewOfDevice(d);
	}
	
	private void updateViewOfDevice(Device d)
	{
		if(listView != null)
		{
			// This is all done to avoid the use of notifyDataSetChanged() who updates all the device views every time the method is called
			// instead we update only the visible view that is effected
			int start = listView.getFirstVisiblePosition();
			// Only rows on screen are searched, so a device that is scrolled out of view gets no
			// redraw here and is brought up to date when its row is next bound. Until the next
			// layout the view may still show rows that the list no longer holds.
			for(int i=start, j=Math.min(listView.getLastVisiblePosition(), getCount()-1); i<=j; i++)
				if(d == listView.getItemAtPosition(i))
				{
					// Matching is by reference, not equals, so an equal but distinct Device object
					// finds no row. With rows 5 to 9 on screen and the device at 7, child 2 is
					// rebound in place; getView returns that same view.
					View view = listView.getChildAt(i-start);
					getView(i, view, listView);
					break;
				}
		}
		else
			notifyDataSetChanged();
	}
	
	public void setSelectedDevices(Set<Device> selectedDevices)
	{
		// The set is held by reference, not copied.
		this.selectedDevices = selectedDevices;
		notifyDataSetChanged();
	}
	
	public void setSharingMode(boolean mode) 
	{
		// The list is built from a copy of the selection because setDevicesAndClearSelected
		// empties the selected set after installing the new list.
		sharingMode = mode;
		// in sharing mode only the selected devices are listed, with a progress indicator on top of them
		// to indicate how much of the file is already transferred
		setDevicesAndClearSelected(new ArrayList<Device>(selectedDevices));
	}
	
	/**
	 * Binds the row for position from the sorted devices list, reusing the holder kept in the
	 * view's tag; both the list view and updateViewOfDevice rebind rows through here.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// to get a reference to the underlying ListView we set it here (when possible)
		if(listView == null && parent != null && parent instanceof AbsListView)
			listView = (AbsListView)parent;
		
		final Device device = devices.get(position);
		ViewHolder holder;
	    if (convertView == null) 
		{
	    	LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	        convertView = inflater.inflate(layoutId, parent, false);
	        holder = new ViewHolder();
	        holder.userName = (TextView) convertView.findViewById(R.id.txt_devicename);
	        holder.profileImage = (BadgeCircleImageView) convertView.findViewById(R.id.profile_img);
	        holder.progressView = (ProgressBar) convertView.findViewById(R.id.circular_progressbar);
	        
	        // Freshly inflated rows start with the success badge and a 2 dp border; the mode
	        // branches below hide or replace that badge on each bind.
	        holder.profileImage.setBadge(R.drawable.icon_transfer_success, 0);
	        holder.profileImage.setBorderWidth((int)Utils.convertDpToPixel(2, parent.getContext()));
	    } 
		else 
	    	holder = (ViewHolder) convertView.getTag();
	    
	    if(sharingMode)
	    {
	    	// Clears a toggle listener left on a recycled view, so taps do nothing while sharing.
	    	holder.profileImage.setOnClickListener(null);
	    	
	    	boolean showProgress = false;
	    	if(progressPerDevice.containsKey(device)) 
	    	{
	    		// For 0.42 this gives 42 and a visible bar at 42; 1.0 gives exactly 100 and hides
	    		// the bar. The test is exact, so 0.999 still shows a bar at 99 after truncation.
	    		float progress = progressPerDevice.get(device) * 100;
	    		if(progress != 100)
	    		{
	    			holder.progressView.setVisibility(View.VISIBLE);
	    			showProgress = true;
	    		}
	    		else
	    			holder.progressView.setVisibility(View.INVISIBLE);
	    		holder.progressView.setProgress((int)progress);
	    		
	    		// so that we do not display a badge and a progress at the same time
	    		holder.profileImage.hideBadge();
	    	}
	    	else
	    		holder.progressView.setVisibility(View.INVISIBLE);
	    	
	    	// The state badge is drawn only when no bar is showing, so a transfer at 100 still
	    	// shows its state icon.
	    	if(statePerDevice.containsKey(device) && !showProgress)
	    	{
	    		int badgeId = getImageResourceForState(statePerDevice.get(device));
	    		// setBadge runs only when the icon changes; otherwise the existing badge is made
	    		// visible again, since an earlier bind of this view may have hidden it.
	    		if(holder.profileImage.getBadge() != badgeId)
	    			holder.profileImage.setBadge(badgeId, 0);
	    		else
		    		holder.profileImage.showBadge();
	    	}
	    	else
	    		holder.profileImage.hideBadge();
	    }
	    else
	    {
	    	holder.progressView.setVisibility(View.INVISIBLE);

	    	// A new listener is made on each bind so it captures this row's device; with no
	    	// selection listener, rows get no click handler and cannot be selected.
	    	if(selectedDeviceListener != null)
		    	holder.profileImage.setOnClickListener(new View.OnClickListener()
		    	{
					@Override
					public void onClick(View v)
					{
						if(selectedDevices.contains(device))
						{
							selectedDevices.remove(device);
							selectedDeviceListener.onDeviceSelectionChange(false, device);
						}
						else
						{
							selectedDevices.add(device);
							selectedDeviceListener.onDeviceSelectionChange(true, device);
						}
						
						// Only this row changes, so only it is redrawn.
						updateViewOfDevice(device);
					}
				});
			
			// Selected rows reuse the success icon as their badge; unselected rows hide it.
			if(selectedDevices.contains(device))
			{
				if(holder.profileImage.getBadge() != R.drawable.icon_transfer_success)
					holder.profileImage.setBadge(R.drawable.icon_transfer_success, 0);
				else
					holder.profileImage.showBadge();
			}
			else
				holder.profileImage.hideBadge();
	    }

        holder.userName.setText(device.getName());
        // The picture is decoded from disk on every bind, including each single-row progress
        // redraw; a null result falls back to the default user image.
        Bitmap profileImg = loadProfileImage(device);
        if(profileImg != null) holder.profileImage.setImageBitmap(profileImg);
        else holder.profileImage.setImageResource(R.drawable.user);
        
        convertView.setTag(holder);
        
        return convertView;
	}

	
	/**
	 * Returns null when the file is missing, cannot be read or does not decode; BitmapFactory
	 * yields null for data it cannot decode, and read errors are only printed.
	 */
	private Bitmap loadProfileImage(Device d)
	{
		Bitmap bitmap=null;
		File f = d.getProfileImageFile();
		if(f.exists())
		{
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Asks for full 32-bit colour in the decoded bitmap.
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		        FileInputStream fis;
				try
				{
					fis = new FileInputStream(d.getProfileImageFile().getAbsolutePath());
					BufferedInputStream bis = new BufferedInputStream(fis);
					bitmap = BitmapFactory.decodeStream(bis, null, opts); 
					bis.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return bitmap;
	}
	
	public void setDevicesAndClearSelected(List<Device> items) 
	{
		// setDevices has already notified once; the second notification covers the cleared
		// selection.
		setDevices(items);
		selectedDevices.clear();
		notifyDataSetChanged();
	}
	
	public void setDevices(List<Device> items) 
	{
		// The given list is sorted in place and kept, so later add, remove and clear change the
		// caller's list too.
		setAndSortDevices(items);
		// Rebuilt after sorting so lookups match the new contents; the base items are replaced so
		// that getCount stays in step with devices, which getView indexes.
		devicesSet = new HashSet<Device>(devices);
		super.clear();
		super.addAll(devices);
		notifyDataSetChanged();
	}
	
	private void setAndSortDevices(List<Device> devices)
	{
		this.devices = devices;
		Collections.sort(this.devices, nameComparator);
	}
	
	@Override
	public void clear()
	{
		// Empties the live list, which may be the caller's, and drops all progress and state, but
		// leaves the selected set as it is.
		super.clear();
		devices.clear();
		devicesSet.clear();
		progressPerDevice.clear();
		statePerDevice.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public void add(Device d)
	{
		// Devices equal to one already listed are ignored; after appending, setDevices re-sorts
		// and rebuilds the lookup and base items.
		if(!devicesSet.contains(d))
		{
			devices.add(d);
			setDevices(devices);
		}
	}
	
	@Override
	public void remove(Device d)
	{
		// Unknown devices are ignored; a selected device is also deselected and the listener told,
		// just as a tap would.
		if(devicesSet.contains(d))
		{
			devices.remove(d);
			devicesSet.remove(d);
			super.remove(d);
			if(selectedDevices.contains(d)) 
			{
				selectedDevices.remove(d);
				if(selectedDeviceListener != null)
					selectedDeviceListener.onDeviceSelectionChange(false, d);
			}
			notifyDataSetChanged();
		}
	}
	
	
	
	public void updateTransferStateForDevice(Device d, Transfer.FILETRANSFER_STATE state, boolean removeProgress)
	{
		statePerDevice.put(d, state);
		// Dropping the progress entry hides the bar, which would otherwise keep the state badge
		// hidden until progress reaches 100.
		if(removeProgress)
			progressPerDevice.remove(d);
		updateViewOfDevice(d);
	}
	
    /**
     * FAILED, CANCELED and DECLINED share the failure icon, FINISHED gets the success icon, and
     * every other state gets the in-progress icon.
     */
    private int getImageResourceForState(Transfer.FILETRANSFER_STATE state)
    {
    	int res;
    	switch(state)
    	{
	    	case FAILED: 
			case CANCELED: 
			case DECLINED: res = R.drawable.icon_transfer_failure; break;
			case FINISHED: res = R.drawable.icon_transfer_success; break;
			default: res = R.drawable.icon_transfer_progress;
    	}
    	return res;
    }
	
	/**
	 * Kept in each row's tag so rebinding a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder 
    {
        public TextView userName;
        public BadgeCircleImageView profileImage;
        public ProgressBar progressView;
    }
}
