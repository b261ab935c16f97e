/*
 * Holds a route's time mode and a Long date-time value and carries them between Android components
 * as a Parcelable.
 */
package com.branevia.mobile.transit.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteTimeSettings implements Parcelable {

    TimeMode mode;
    /**
     * Boxed so it can be null; writeValue and readValue carry a null through the parcel unchanged.
     */
    Long dateTime;

    public RouteTimeSettings(TimeMode mode, Long dateTime) {
        this.mode = mode;
        this.dateTime = dateTime;
    }

    public TimeMode getMode() {
        return mode;
    }

    public void setMode(TimeMode mode) {
        this.mode = mode;
    }

    public Long getDateTime() {
        return dateTime;
    }

    public void setDateTime(Long dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The mode is written with Java serialization, so TimeMode must be Serializable.
        dest.writeSerializable(mode);
        dest.writeValue(dateTime);
    }

    public static final Parcelable.Creator<RouteTimeSettings>
            CREATOR = new Parcelable.Creator<RouteTimeSettings>() {

        @Override
        public RouteTimeSettings createFromParcel(Parcel source) {
            return new RouteTimeSettings(source);
        }

        @Override
        public RouteTimeSettings[] newArray(int size) {
            return new RouteTimeSettings[size];
        }
    };

    /**
     * Fields must be read back in the same order writeToParcel writes them: the mode first, then
     * the date-time.
     */
    private RouteTimeSettings(Parcel in) {
        mode = (TimeMode) in.readSerializable();
        dateTime = (Long) in.readValue(Long.class.getClassLoader());
    }

}
