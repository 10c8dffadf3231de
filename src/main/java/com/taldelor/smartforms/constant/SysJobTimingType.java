/*
 * Four job timing types, from often to every month.
 */
package com.taldelor.smartforms.constant;

public class SysJobTimingType {
    public static final String OFTEN = "often";

    public static final String EVERY_DAY = "everyday";

    public static final String EVERY_WEEK = "everyweek";

    public static final String EVERY_MONTH = "everymonth";

}
