/*
 * Gives the device's country code and picks the app locale from the in-app language setting.
 */
package com.branevia.mobile.utils;

import android.content.Context;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

public class CountryHelper {

	public static String getCountryCode() {
		return Locale.getDefault().getCountry().toUpperCase(Locale.US);
	}

	public static Locale getLocale(Context context) {
		String locale = ApplicationSettings.getInAppLanguageSettingNoDefault(context);
		// An empty setting means no language was chosen; a value LocaleUtils rejects also falls
		// back to the device default.
		if ("".equals(locale)) {
			return Locale.getDefault();
		} else {
			try {
				return LocaleUtils.toLocale(locale);
			} catch (Exception e) {
				PLog.i("Country", "Exception in toLocale: " + e.getMessage() + " Locale given: " + locale);
				return Locale.getDefault();
			}
		}
	}
}
