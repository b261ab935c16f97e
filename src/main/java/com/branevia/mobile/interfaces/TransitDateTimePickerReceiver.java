/*
 * Two-outcome listener for the route date/time picker: it receives a RouteTimeSettings when the
 * user confirms and nothing when the user cancels.
 */
package com.branevia.mobile.interfaces;

import com.branevia.mobile.transit.utils.RouteTimeSettings;

/**
 * Receives the outcome of the route date/time picker: the confirmed settings or a cancel.
 */
public interface TransitDateTimePickerReceiver {
    void dateTimeSettingsReceived(RouteTimeSettings settings);

    void dateTimePickerCanceled();
}
