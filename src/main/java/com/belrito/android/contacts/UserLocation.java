package com.belrito.android.contacts;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * Class to enclose and retrieve location information.
 */
public final class UserLocation {

    /**
     * Location region.
     */
    private String region;

    /**
     * Location locality.
     */
    private String locality;

    /**
     * Time zone
     */
    private String timezone;

    /**
     * Location country.
     */
    private String country;

    /**
     * User specified location text.
     */
    private String locationText;

    /**
     * Flag indicating whether location is available
     */
    private boolean hasLocation;

    /**
     * Variable to hold the display location.
     */
    private String displayLocation;

    /**
     * Constructor.
     *
     * @param geolocation
     *            holder of the user location
     */
    public UserLocation(DefaultPacketExtension geolocation) {
        // Any of these may be null or empty. Every use below goes through isEmpty or a comparison
        // that tolerates null.
        this.region = geolocation.getValue("region");
        this.locality = geolocation.getValue("locality");
        this.timezone = geolocation.getValue("timezone");
        this.country = geolocation.getValue("country");
        this.locationText = geolocation.getValue("locationtext");

        StringBuffer displayText = new StringBuffer();
        boolean appended = false;

        if (!TextUtils.isEmpty(locationText)) {
            displayText.append(locationText);
            appended = true;
        }
        // Parts are joined in a fixed order with ', ' between non-empty ones. For example,
        // 'Office', 'Austin' and region 'TX' in the United States give 'Office, Austin, TX'.
        appended = appendPart(displayText, locality, appended);

        // For the United States the region takes the place of the country; for any other country
        // the region is never shown.
        if ("united states".equalsIgnoreCase(country)) {
            // appendPart carries the earlier flag forward, so hasLocation is true whenever any
            // part at all was appended.
            hasLocation = appendPart(displayText, region, appended);
        } else {
            hasLocation = appendPart(displayText, country, appended);
        }

        String str = displayText.toString();
        // display location is limited to 200 characters
        if (str.length() > 200) {
            str = str.substring(0, 200);
        }
        displayLocation = str;
    }

    /**
     * Appends a portion of the location to the output buffer.
     *
     * @param buffer
     *            output buffer
     * @param part
     *            location portion to append
     * @param appended
     *            true if content was previously appended; false otherwise
     * @return true if content has been appended; false otherwise
     */
    private static boolean appendPart(StringBuffer buffer, String part, boolean appended) {
        // A null or empty part leaves both the buffer and the flag unchanged.
        boolean contentAppended = appended;
        if (!TextUtils.isEmpty(part)) {
            if (appended) {
                buffer.append(", ");
            }
            buffer.append(part);
            contentAppended = true;
        }
        return contentAppended;
    }

    /**
     * Gets the display text.
     * @return the display text
     */
    public String getDisplayText() {
        StringBuilder builder = new StringBuilder();
        builder.append(displayLocation);
        // The time is formatted on every call, not cached. A null or empty timezone adds nothing.
        String time = "";
        if (!TextUtils.isEmpty(timezone)) {
            SimpleDateFormat sdf;
            if (DateFormat.is24HourFormat(ClientCommonApplication.getInstance())) {
                sdf = new SimpleDateFormat("HH:mm");
            } else {
                sdf = new SimpleDateFormat("hh:mm a");
            }
            // The timezone is used as an offset after 'GMT', such as '+05:30'. An ID that cannot
            // be parsed falls back to GMT.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT" + timezone));
            if (hasLocation) {
                time = ", ";
            }
            String now = sdf.format(new Date());
            builder.append(time + now);
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof UserLocation)) {
            return false;
        }
        boolean result = true;
        UserLocation other = (UserLocation) o;
        // Equality and hashCode use only displayLocation, so locations that differ only in
        // timezone are equal.
        if (displayLocation != null || other.displayLocation != null) {
            if (displayLocation == null || !displayLocation.equals(other.displayLocation)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + (displayLocation == null ? 0 : displayLocation.hashCode());
        return result;
    }

}
