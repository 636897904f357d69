/*
 * Renders month durations for prettytime as the absolute quantity plus one uppercase letter. The
 * letter comes from the locale's "MonthPluralName" resource, or is "M" when that key is absent.
 * decorate returns its input untouched, so no "ago" or "from now" text is ever added. The
 * unrounded methods reuse the rounded ones.
 */
package com.sellenor.afriquelive.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.TimeFormat;

public class CustomMonthTimeFormat implements TimeFormat {
    Locale mLocale;
    public CustomMonthTimeFormat (Locale pLocale) {
        mLocale = pLocale;
    }
    @Override
    public String format (Duration pDuration)
    {
        String monthName =  "M";
        ResourceBundle boundle = ResourceBundle.getBundle("org.ocpsoft.prettytime.i18n.Resources", mLocale);
        String defaultMonthName = "MonthPluralName";
        if (boundle.containsKey(defaultMonthName))
        {
            // A plural name of "months" yields "M", and a quantity of -2 then formats as "2 M".
            monthName = boundle.getString(defaultMonthName).toUpperCase().substring(0, 1);
        }
        return Math.abs (pDuration.getQuantity ()) + " " + monthName;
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
