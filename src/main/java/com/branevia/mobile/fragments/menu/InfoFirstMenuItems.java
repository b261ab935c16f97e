/*
 * Builds the side menu as one flat list of header and entry items in three sections: transit, help
 * and configured links. reloadItems rebuilds each section into its own list and then joins them
 * into menuItemList. It must run before the section builders, because it sets the shared
 * operatorSettings and hasTransitSessions that they read. Each fixed entry passes through
 * secureAdd, which keeps one item instance per key in itemMap across reloads and hides entries
 * whose launch activity is in loginRequired while no session key is stored. Link entries come from
 * a JSON array held in application settings.
 */
package com.branevia.mobile.fragments.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFHelpActivity;
import com.branevia.mobile.activities.IFHistoryActivity;
import com.branevia.mobile.activities.IFOptionsActivity;
import com.branevia.mobile.activities.IFPrivacyActivity;
import com.branevia.mobile.activities.IFProfileActivity;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.IFSelectFareActivity;
import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTransitPaymentMethodActivity;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.activities.IFZoneCashAccountListActivity;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.eligibility.IFEligibilityActivity;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.auth.AuthUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoFirstMenuItems {

    /**
     * Launch activities whose entries secureAdd drops while ApplicationSettings returns no session
     * key; an entry whose activity is not listed, such as the route planner or the logout target,
     * is added regardless.
     */
    private static List<Class<?>> loginRequired = new ArrayList<Class<?>>();

    static {
        loginRequired.add(IFTransitTicketManagerActivity.class);
        loginRequired.add(IFTransitSessionActivity.class);
        loginRequired.add(IFHistoryActivity.class);
        loginRequired.add(IFTransitPaymentMethodActivity.class);
        loginRequired.add(IFZoneCashAccountListActivity.class);
        loginRequired.add(IFSelectFareActivity.class);
        loginRequired.add(IFProfileActivity.class);
        loginRequired.add(IFEligibilityActivity.class);
        loginRequired.add(IFOptionsActivity.class);
    }

    // This array specifies menu item types and
    // lists the items in the menu.
    static ArrayList<InfoFirstMenuItem> menuItemList = new ArrayList<InfoFirstMenuItem>();

    /**
     * Per-section lists, each cleared and refilled by its own reload method, then copied into
     * menuItemList in transit, help, links order.
     */
    private static ArrayList<InfoFirstMenuItem> transitItems = new ArrayList<InfoFirstMenuItem>();
    private static ArrayList<InfoFirstMenuItem> helpItems = new ArrayList<InfoFirstMenuItem>();
    private static ArrayList<InfoFirstMenuItem> linkItems = new ArrayList<InfoFirstMenuItem>();

    /**
     * Key-to-item cache filled by secureAdd and never cleared here, so the first item stored under
     * a key is the instance shown on every later reload.
     */
    public static HashMap<String, InfoFirstMenuItem> itemMap = new HashMap<String, InfoFirstMenuItem>();

    private static OperatorSettings operatorSettings;


    /**
     * Read by reloadTransitItems to decide whether the active tickets entry appears; refreshed at
     * the start of each reloadItems call.
     */
    private static boolean hasTransitSessions = false;


    /**
     * Callers go through this method rather than the section builders, since it sets the shared
     * session count and operator settings first.
     */
    public static void reloadItems(Context context){




        hasTransitSessions = Parker.getActiveSessionCount() > 0;

        operatorSettings = IFToolBox.getOperatorSettings(context);
        // menuItemList is cleared before the sections are built and refilled only after all three
        // return, so a NullPointerException in any of them leaves the menu empty rather than half
        // built.
        menuItemList.clear();
        try {
            reloadTransitItems(context);
            reloadHelpItems(context);
            reloadLinkItems(context);

            menuItemList.addAll(transitItems);
            menuItemList.addAll(helpItems);
            menuItemList.addAll(linkItems);

        }catch(NullPointerException ne){
            // Only NullPointerException is caught here; JSON errors in the link section are
            // handled inside reloadLinkItems.
            PLog.e("InfoFirstMenuItems","Strings are null :: " + ne.getMessage());
        }
    }
    /**
     * Reload items within Transit section
     * @param context {Context}
     */
    private static void reloadTransitItems(final Context context){

        transitItems.clear();

        // Headers are added directly, not through secureAdd, so they are recreated on each reload
        // and never filtered by login.
        transitItems.add(new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.HEADER, StringUtil.getString(R.string.sm_header_transit), null, null, null, false));

        // IFRoutePlanner is not in loginRequired, so when the operator enables the planner, new
        // ride shows even without a session.
        if (operatorSettings.isTransitRoutePlannerEnabled()) {
            secureAdd("newRide", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_new_ride), IFRoutePlanner.class, null, null, true), context);
        }
        if (hasTransitSessions) {
            secureAdd("activeTickets", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_active_tickets), IFTransitSessionActivity.class, null, null, true), context);
        }
        // Buy tickets, ticket manager, riding history and payment all launch activities in
        // loginRequired, so secureAdd omits them when no session key is stored.
        secureAdd("buyTickets", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_buy_tickets), IFSelectFareActivity.class, null, null, false), context);
        secureAdd("ticketManager", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_ticket_manager), IFTransitTicketManagerActivity.class, null, null, false), context);
        // This bundle reaches the menu only on the first reload, because secureAdd keeps the item
        // first cached under ridingHistory and copies only the title from later ones.
        Bundle ridingHistoryData = new Bundle();
        ridingHistoryData.putBoolean("getTransitData", true);
        secureAdd("ridingHistory", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_riding_history), IFHistoryActivity.class, ridingHistoryData, null, false), context);
        secureAdd("payment", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_payment), IFTransitPaymentMethodActivity.class, null, null, true), context);

        // Profile, eligibility, options and logout exist only with a session key;
        // LandingPageActivity is not in loginRequired, so this outer check is what hides logout.
        if (ApplicationSettings.getSessionKey(context) != null) {
            secureAdd("profile", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_profile), IFProfileActivity.class, null, null, false), context);
            if (operatorSettings.isEligibilityEnabled()){
                secureAdd("eligibility", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.eligibility_title), IFEligibilityActivity.class, null, null, false), context);
            }

            secureAdd("options", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_options), IFOptionsActivity.class, null, null, false), context);

            // The listener captures the context of this reload; since secureAdd reuses the first
            // item cached under logout, later reloads keep that first listener.
            secureAdd("logout", transitItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_logout), LandingPageActivity.class, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AuthUtils(context).logout();
                }
            }, false), context);
        }
    }

    /**
     * Reload items within Help section
     * @param context {Context}
     */
    private static void reloadHelpItems(final Context context){

        helpItems.clear();

        helpItems.add(new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.HEADER, StringUtil.getString(R.string.sm_header_help), null, null, null, false));

        // None of the help activities is in loginRequired, so these three entries always appear.
        secureAdd("terms", helpItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_terms), IFTermsActivity.class, null, null, false), context);
        secureAdd("privacy", helpItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_privacy), IFPrivacyActivity.class, null, null, false), context);
        secureAdd("help", helpItems, new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, StringUtil.getString(R.string.info_first_side_menu_help), IFHelpActivity.class, null, null, false), context);



    }


    /**
     * Reload items and append them to a list
     * @param context {Context}
     */
    private static void reloadLinkItems(Context context){
        linkItems.clear();
        // Holds a JSON array of objects with platform, title, link_primary and optional
        // link_secondary fields; an empty string means no links section.
        String deeplinkArrayString = ApplicationSettings.getSidemenuDeeplinks(context);
        if(!"".equals(deeplinkArrayString)) {
            try {
                JSONArray deeplinkArrayJSON = new JSONArray(deeplinkArrayString);
                if (deeplinkArrayJSON.length() > 0) {
                    // The header is added before any entry is filtered, so an array whose entries
                    // all target another platform or lack link_primary still yields a lone links
                    // header.
                    linkItems.add(new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.HEADER, StringUtil.getString(R.string.sm_header_links), null, null, null, false));
                    for (int i = 0; i < deeplinkArrayJSON.length(); i++) {
                        JSONObject json = deeplinkArrayJSON.getJSONObject(i);
                        String platform = json.optString("platform");
                        // Only platform all or android is kept; a missing platform reads as an
                        // empty string through optString and is skipped.
                        if ("all".equals(platform) || "android".equals(platform)) {
                            String link_primary = json.optString("link_primary");
                            if (!link_primary.isEmpty()) {
                                String link_secondary = json.optString("link_secondary");
                                Bundle link_meta = new Bundle();
                                link_meta.putString("link", link_primary);

                                // Example: {platform: android, title: Maps, link_primary: a,
                                // link_secondary: b} becomes a LAUNCHER item whose bundle holds
                                // link=a and link_secondary=b; without link_secondary it becomes a
                                // LINK item holding only link.
                                if (link_secondary != null && !link_secondary.isEmpty()) {
                                    link_meta.putString("link_secondary", link_secondary);

                                    linkItems.add(new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.LAUNCHER, json.getString("title"), null, link_meta, null, false));
                                } else {
                                    linkItems.add(new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.LINK, json.getString("title"), null, link_meta, null, false));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed array, or an entry without title, ends parsing here; items already
                // added, including the header, stay in linkItems and later entries are dropped.
                e.printStackTrace();
            }
        }
    }

    /**
     * This is our safety function. It prevents to create duplicate items
     * in this list.
     *
     * @param key {String} Unique key for the menu
     * @param list {ArrayList} the ArrayList we're going to add the item to
     * @param item {Info First Menu Item} the menu item to add
     * @param context {Context}
     */
    private static void secureAdd(String key, ArrayList<InfoFirstMenuItem> list, InfoFirstMenuItem item, Context context) {
        // Example: on the first reload the profile item is stored; on the next, a fresh profile
        // item only passes its title to the cached one, whose class, bundle and listener stay
        // those of the first.
        InfoFirstMenuItem keptItem;
        // let's check if it exists in a global list
        if (itemMap.get(key) != null) {
            keptItem = itemMap.get(key);
            // if it does, we update its title
            keptItem.setTitle(item.getTitle());
        } else {
            // this item does not exist. Add it to the global list.
            keptItem = item;
            itemMap.put(key, keptItem);
        }

        // The login check uses the new item's launch activity, while the list receives the cached
        // instance.
        if (loginRequired.contains(item.getLaunchActivity())) {
            // If we don't have a valid session key this option should not be visible
            if (ApplicationSettings.getSessionKey(context) != null) {
                // if there is session, add the item to a given list
                list.add(keptItem);
            }
        } else {
            list.add(keptItem);
        }
    }
}
