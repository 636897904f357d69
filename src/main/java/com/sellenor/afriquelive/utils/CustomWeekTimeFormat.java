/*
 * Gives prettytime a compact week format: the absolute quantity, a space, and the uppercased first
 * letter of the locale's plural week name, or "W" if the bundle lacks that key. The bundle is
 * loaded again on each format call. Decoration and the unrounded forms all return the same text.
 */
package com.sellenor.afriquelive.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.TimeFormat;

public class CustomWeekTimeFormat implements TimeFormat {
    Locale mLocale;
    public CustomWeekTimeFormat (Locale pLocale) {
        mLocale = pLocale;
    }
    @Override
    public String format (Duration pDuration)
    {
        String weekName =  "W";
        ResourceBundle boundle = ResourceBundle.getBundle("org.ocpsoft.prettytime.i18n.Resources", mLocale);
        String defaultWeekName = "WeekPluralName";
        if (boundle.containsKey(defaultWeekName))
        {
            // For a plural name of "weeks", the label is "W", so -4 weeks prints "4 W".
            weekName = boundle.getString(defaultWeekName).toUpperCase().substring(0, 1);
        }
        return Math.abs (pDuration.getQuantity ()) + " " + weekName;
    }

    @Override
    public String decorate (Duration pDuration, String time)
    {
        return time;
    }

    @Override
    public String formatUnrounded (Duration pDuration)
    {
        return format(pDuration);
    }

    @Override
    public String decorateUnrounded (Duration pDuration, String time)
    {
        return decorate(pDuration, time);
    }
}
