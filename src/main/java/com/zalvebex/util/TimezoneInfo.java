package com.zalvebex.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * The device's time zone, read at each call.
 */
public class TimezoneInfo {
    /**
     * The short name of the zone, such as "CET" or "GMT+05:30", for the current date.
     */
    public String getTimezoneAbbreviation() {
        TimeZone zone = TimeZone.getDefault();
        // The daylight name is used when today is in daylight time, e.g. "CEST" rather than "CET".
        return zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT);
    }

    /**
     * The offset from GMT in seconds, daylight saving included.
     */
    public int getTimezoneOffset() {
        // getOffset includes daylight saving. 19800000 ms gives 19800 for GMT+05:30.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
