/*
 * Chooses which screen the app opens on and records, per screen, whether the landing tip was
 * shown, both kept in the "LandingPage" preferences file. setDefault stores a Page as its ordinal
 * text. getDefault reads that back, or picks a page by login state when nothing is stored, and
 * maps the Page to an activity class. isLandingPage and showLandingTip compare the current
 * activity with that class.
 */
package com.branevia.mobile.utils;

import android.app.Activity;
import android.content.Context;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.i18n.StringUtil;

import org.json.JSONObject;

public class LandingPage {
	// Singleton Settings Name
	private static final String SETTINGS_NAME =  "LandingPage";

	/**
	 * Holds the chosen Page's ordinal as text, so reordering or inserting Page constants changes
	 * which stored page is read back.
	 */
	private static final String DEFAULT_LANDING_PAGE = "DEFAULT_LANDING_PAGE";
	private static final String LANDING_TIP_SHOWN = "LANDING_TIP_SHOWN";

	public static enum Page {
		TICKET_MANAGER,
		ACTIVE_TICKETS,
		ROUTE_PLANNER
	}


	public static final Page DEFAULT_LOGGED_IN = Page.TICKET_MANAGER;
	public static final Page DEFAULT_NO_LOGIN = Page.ROUTE_PLANNER;

	private static SecurePreferences getSecurePreferences(){
		// Get the Secure Prefrences object from the TX App Class
		Context context = TransitApplication.getCustomAppContext();
		return new SecurePreferences(context, SETTINGS_NAME, "PREFERENCES_KEY_PLACEHOLDER", true);
	}

	public static boolean hasDefault() {
		return getSecurePreferences().getString(DEFAULT_LANDING_PAGE, null) != null;
	}

	public static Class getDefault() {
		Context context = TransitApplication.getCustomAppContext();
		String defaultLandingPage = getSecurePreferences().getString(DEFAULT_LANDING_PAGE, null);

		// Counts as logged in only when a parker ID exists and a PIN is set; either one alone
		// leads to DEFAULT_NO_LOGIN.
		boolean isLoggedIn = ApplicationSettings.getParkerId(context) != null && ApplicationSettings.getHasPin(context);

		Page realPage;
		if (defaultLandingPage == null) {
			// We have not actually set something as the home page
			// Decide based on "official" logic
			if (isLoggedIn) {
				realPage = DEFAULT_LOGGED_IN;
			} else {
				realPage = DEFAULT_NO_LOGIN;
			}
		} else {
			// The stored text is parsed back into an ordinal, for example "2" gives ROUTE_PLANNER;
			// a value outside 0..2 or a non-number throws.
			realPage = Page.values()[Integer.parseInt(defaultLandingPage)];
		}

		Class realActivity = null;

		if (realPage == Page.ROUTE_PLANNER) {
			// Do special route planner stuff!

			if (IFToolBox.getOperatorSettings(context).isTransitRoutePlannerEnabled()) {
				realActivity = IFRoutePlanner.class;
			}
		} else {
			realActivity = getClassFor(realPage);
		}

		return realActivity;
	}

	public static void setDefault(Page defaultPage) {
		switch (defaultPage) {
			case TICKET_MANAGER:
				getSecurePreferences().put(DEFAULT_LANDING_PAGE, String.valueOf(Page.TICKET_MANAGER.ordinal()));
				break;
			case ACTIVE_TICKETS:
				getSecurePreferences().put(DEFAULT_LANDING_PAGE, String.valueOf(Page.ACTIVE_TICKETS.ordinal()));
				break;
			case ROUTE_PLANNER:
				getSecurePreferences().put(DEFAULT_LANDING_PAGE, String.valueOf(Page.ROUTE_PLANNER.ordinal()));
				break;

			// Impossible state check
			default:
				// Not reached with the three constants; a null defaultPage throws before the
				// switch.
				purge();
				break;
		}
	}



	public static Class getClassFor(Page page) {
		switch (page) {
			case TICKET_MANAGER:
				return IFTransitTicketManagerActivity.class;

			case ACTIVE_TICKETS:
				return IFTransitSessionActivity.class;

			case ROUTE_PLANNER:
				return IFRoutePlanner.class;

			default:
				return null;
		}
	}

	public static boolean isLandingPage(Activity activity) {
		Class defaultActivity = getDefault();
		// A null default class matches nothing, so then no activity counts as the landing page.
		return defaultActivity != null && activity != null && activity.getClass().equals(defaultActivity);
	}

	public static void showLandingTip(Activity activity) {
		if(!isLandingPage(activity)) {
			// Tip state is one JSON object keyed by activity simple name, for example
			// {"IFRoutePlanner":true}, so each non-landing activity shows the tip once.
			String tipShownJson = getSecurePreferences().getString(LANDING_TIP_SHOWN, null);
			// A malformed stored JSON string goes straight to the catch, so no tip is shown until
			// the value is cleared.
			try {
				JSONObject tipShownJsonObject;
				if (tipShownJson != null) {
					tipShownJsonObject = new JSONObject(tipShownJson);
				}else{
					tipShownJsonObject = new JSONObject();
				}
				// Allow us to show the tip if it hasnt been shown
				if(!tipShownJsonObject.optBoolean(activity.getClass().getSimpleName(), false)) {
					IFToolBox.showTip(activity, StringUtil.getString(R.string.info_first_default_landing_tip));
					tipShownJsonObject.put(activity.getClass().getSimpleName(), true);

					getSecurePreferences().put(LANDING_TIP_SHOWN, tipShownJsonObject.toString());
				}
			} catch (Exception e) {
				PLog.e("LandingPage", "Error while showing landing Tip");
			}
		}
	}

	/**
	 * Clears both the default page and the tip record, since they share one preferences file.
	 */
	public static void purge() {
		getSecurePreferences().clear();
	}
}
