/*
 * Builds the drawer's entries in a fixed order: profile, share, a documents section with sent and
 * received, and a recent section. The recent section lists up to five recent transfer units, adds
 * an all-documents entry when more exist, and ends with settings. The item list and adapter are
 * static, built once under the class lock and shared by every instance. updateNavDrawerItems
 * rebuilds the list from DataManager and gives it to that shared adapter.
 */
package com.allaza.quabefen.navigation;

import android.content.Context;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.TransferTransmittableStatus;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;
import quabefen.allaza.at.filebrowser.FileTypeFactory;

import com.allaza.quabefen.QuabeFenApplication;
import com.allaza.quabefen.data.DataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class QuabeFenNavigationConfig extends NavigationConfig {

    /**
     * Each rebuild shows at most this many recent units, and asks DataManager for one more to
     * detect overflow.
     */
    private static final int MAX_RECENT_DOCS = 5;

    /**
     * Shared by all instances and replaced on every update. Writes happen under the class lock.
     */
    private static List<NavigationItem> navItems;
    private static List<NavigationItem> fixedNavItems;
    private static NavigationDrawerAdapter navDrawerAdapter;
    /**
     * Labels unnamed units as day/month/year with hours and minutes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public QuabeFenNavigationConfig(Context context) {
        synchronized (QuabeFenNavigationConfig.class) {
            // Only the first construction builds the items and adapter. Later instances reuse
            // them, and the adapter keeps the first context it was given.
            if (navDrawerAdapter == null || navItems == null) {
                navItems = createNavigationItems(context);
                navDrawerAdapter = new NavigationDrawerAdapter(context, navItems);
            }

            this.setBaseAdapter(navDrawerAdapter);
            setMainLayout(R.layout.activity_nav_main);
            setDrawerLayoutId(R.id.drawer_layout);
            setDrawerListId(R.id.left_drawer);
            // The base class needs an array, so the current list is copied into one here.
            setNavItems(navItems.toArray(new NavigationItem[navItems.size()]));
        }
    }

    /**
     * Same shared items and adapter, but with a different main layout.
     */
    public QuabeFenNavigationConfig(Context context, int mainLayout) {
        this(context);
        setMainLayout(mainLayout);
    }

    private List<NavigationItem> createNavigationItems(Context context) {
        List<NavigationItem> navItems = new ArrayList<>();

        NavigationItem profile = new NavigationProfileItem();
        navItems.add(profile);

        NavigationItem item = new NavigationEntryItem(R.string.nav_share,
                context.getResources().getText(R.string.nav_share).toString(), R.drawable.icon_share_drawer);
        navItems.add(item);

        item = new NavigationSectionItem(R.string.nav_section_docs,
                context.getResources().getText(R.string.nav_section_docs).toString());
        navItems.add(item);

        item = new NavigationEntryItem(R.string.nav_sent_docs,
                context.getResources().getText(R.string.nav_sent_docs).toString(), R.drawable.icon_sent_documents);
        navItems.add(item);

        item = new NavigationEntryItem(R.string.nav_received_docs,
                context.getResources().getText(R.string.nav_received_docs).toString(), R.drawable.icon_received_documents);
        navItems.add(item);

        item = new NavigationSectionItem(R.string.nav_section_recent,
                context.getResources().getText(R.string.nav_section_recent).toString());
        navItems.add(item);

        // one more than shown, to know whether the "all documents" entry is needed
        List<TransferUnit> tus = DataManager.getInstance().getRecentTransferUnits(MAX_RECENT_DOCS + 1);
        // When 6 units come back, the first 5 are listed and the all-documents entry is added
        // below. When 3 come back, all 3 are listed and it is not.
        for (int i = 0; i < Math.min(MAX_RECENT_DOCS, tus.size()); i++) {
            TransferUnit tu = tus.get(i);

            int imageID = R.drawable.icon_folder;

            // A single-file unit gets the icon for the file type of its first status's name. Any
            // other unit keeps the folder icon.
            if (tu.getTransmittables().size() == 1) {
                Transmittable trans = tu.getTransmittables().get(0);
                TransferTransmittableStatus tts = trans.getTransferTransmittableStatusList().get(0);
                imageID = FileTypeFactory.getFileType(tts.getName()).getIconResource();
            }

            // A null or empty name falls back to the unit's timestamp formatted with dateFormat.
            if (tu.getName() == null || tu.getName().isEmpty()) {
                final String name = dateFormat.format(tu.getTimestamp());
                item = new NavigationEntryItem(tu.getId(), name, imageID);
            } else {
                item = new NavigationEntryItem(tu.getId(), tu.getName(), imageID);
            }

            navItems.add(item);
        }

        if (tus.size() > MAX_RECENT_DOCS) {
            item = new NavigationEntryItem(R.string.nav_recent_docs,
                    context.getResources().getText(R.string.nav_recent_docs).toString(), R.drawable.icon_all_documents);
            navItems.add(item);
        }

        item = new NavigationEntryItem(R.string.nav_settings,
                context.getResources().getText(R.string.nav_settings).toString(), R.drawable.ic_action_person);
        navItems.add(item);

        return navItems;
    }

    public void updateNavDrawerItems() {
        synchronized (QuabeFenNavigationConfig.class) {
            // Rebuilds with the application context, because no activity context is passed in.
            navItems = createNavigationItems(QuabeFenApplication.getContext());
            // Updating the shared adapter refreshes every drawer that uses it. setNavItems then
            // brings this instance's array in line with the new rows for click lookups.
            navDrawerAdapter.setNavigationItems(navItems);
            navDrawerAdapter.notifyDataSetChanged();
            setNavItems(navItems.toArray(new NavigationItem[navItems.size()]));
        }
    }
}
