/*
 * Durations counted in minutes: ONE_HOUR is 60, so THREE_HOURS is 180 and TWO_DAYS is 2880.
 */
package com.draralio.atlas.storage.constants;

public class TimeUnit {
    public static final int TEN_MINUTES = 10;
    public static final int THIRTY_MINUTES = 30;
    public static final int ONE_HOUR = 60;
    public static final int THREE_HOURS = 3 * ONE_HOUR;
    public static final int TEN_HOURS = 10 * ONE_HOUR;
    public static final int ONE_DAY = 1440;
    public static final int TWO_DAYS = 2 * ONE_DAY;
    public static final int THREE_DAYS = 3 * ONE_DAY;
}
