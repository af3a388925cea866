/*
 * Renders the navigation drawer list from NavigationItem objects, picking one of three row layouts
 * per item. getItemViewType classifies each item through isProfile and isSection, and getView
 * inflates a new row or reuses a recycled one, binding it through a holder kept as the view tag.
 * isEnabled makes section headers unclickable. The profile row reads the local device's name and
 * image from DataManager and the current Wi-Fi SSID on every bind. setNavigationItems replaces the
 * list both in the ArrayAdapter and in the items field that getView reads titles from.
 */
package com.allaza.quabefen.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.utils.Utils;
import com.allaza.quabefen.views.CircleImageView;

import java.io.File;
import java.util.List;

public class NavigationDrawerAdapter  extends ArrayAdapter<NavigationItem> {

    /**
     * getView reads titles and entries from this list rather than from getItem, so it must hold
     * the same contents as the adapter; setNavigationItems keeps both in step.
     */
    private List<NavigationItem> items;
    private Context context;
    LayoutInflater inflater;

    private static final int VIEW_TYPE_PROFILE = 0;
    private static final int VIEW_TYPE_SECTION = 1;
    private static final int VIEW_TYPE_ENTRY = 2;


    public NavigationDrawerAdapter(Context context, List<NavigationItem> items) {
        // The layout given to the superclass is not used to draw rows, because getView is
        // overridden and inflates its own layout for each view type.
        super(context, R.layout.navigation_section_item, items);

        this.context = context;
        this.items = items;

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        if(getItemViewType(position) == VIEW_TYPE_PROFILE){
            // A fresh holder is built on each call but is replaced by the tagged holder when a row
            // is recycled. ListView only hands back a convertView of the same view type, so the
            // cast in the else branch matches.
            ProfileHolder profileHolder = new ProfileHolder();

            if (rowView == null) {

                // Passing the parent with attachToRoot false gives the row layout params from the
                // parent, while ListView still adds the row itself.
                rowView = inflater.inflate(R.layout.navigation_profile_item, parent, false);

                profileHolder.usernameTextView = (TextView) rowView.findViewById(R.id.username);
                profileHolder.wifiNameTextView = (TextView) rowView.findViewById(R.id.wifi_name);
                profileHolder.deviceImg = (CircleImageView) rowView.findViewById(R.id.profile_img);

                // The border is set only when the row is inflated, and a recycled row keeps it.
                profileHolder.deviceImg.setBorderColor(Color.WHITE);
                profileHolder.deviceImg.setBorderWidth((int) Utils.convertDpToPixel(1.0f, context));
            } else {
                profileHolder = (ProfileHolder) rowView.getTag();
            }

            // Name and SSID are rebound on every call, so a recycled row shows current values;
            // getMyDevice must return a device here or the next line fails.
            Device myDevice = DataManager.getInstance().getMyDevice();
            profileHolder.usernameTextView.setText(myDevice.getName());
            profileHolder.wifiNameTextView.setText(Utils.getCurrentSsid(context));

            File f = myDevice.getProfileImageFile();
            // The image file is decoded each time the row is bound. When the file does not exist,
            // the default person drawable is shown instead.
            if(f.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                profileHolder.deviceImg.setImageBitmap(bm);
            } else {
                profileHolder.deviceImg.setImageResource(R.drawable.ic_action_person);
            }


            // The tag is set after binding, so the next recycle of this row returns the same
            // holder.
            rowView.setTag(profileHolder);
        } else if (getItemViewType(position) == VIEW_TYPE_SECTION) {
            SectionHolder sectionHolder = new SectionHolder();

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.navigation_section_item, null);

                sectionHolder.title = (TextView) rowView
                        .findViewById(R.id.title);

            } else {
                sectionHolder = (SectionHolder) rowView.getTag();
            }

            sectionHolder.title.setText(items.get(position).getTitle());

            rowView.setTag(sectionHolder);
        } else {

            ViewHolder viewHolder = new ViewHolder();

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.navigation_entry_item, null);

                viewHolder.image = (ImageView) rowView.findViewById(R.id.image);
                viewHolder.title = (TextView) rowView.findViewById(R.id.title);

            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // Any item that is neither a profile nor a section is treated as an entry, so a
            // NavigationItem subclass reporting false for both that is not a NavigationEntryItem
            // would throw ClassCastException here.
            NavigationEntryItem entry = (NavigationEntryItem) items.get(position);
            viewHolder.image.setImageResource(entry.getImageId());

            viewHolder.title.setText(entry.getTitle());

            rowView.setTag(viewHolder);
        }

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct VIEW_TYPE constants (0 to 2), because ListView keeps
        // one recycle pool per type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Profile is tested before section, so an item reporting true for both would get the
        // profile layout.
        return getItem(position).isProfile() ? VIEW_TYPE_PROFILE : getItem(position).isSection() ? VIEW_TYPE_SECTION : VIEW_TYPE_ENTRY;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        // Profile and entry rows are clickable; only section headers are not.
        return type != VIEW_TYPE_SECTION;
    }

    public void setNavigationItems(List<NavigationItem> items) {
        // Clearing first stops the old items from staying alongside the new ones; ArrayAdapter's
        // clear and addAll each notify the list of the change.
        super.clear();

        this.items = items;

        super.addAll(items);
    }

    /**
     * Caches the child views found at inflation, so later binds skip findViewById.
     */
    private class ViewHolder {
        public ImageView image;
        public TextView title;
    }

    private class SectionHolder {
        public TextView title;
    }

    private class ProfileHolder {
        public CircleImageView deviceImg;
        public TextView usernameTextView;
        public TextView wifiNameTextView;
    }
}
