/*
 * Implements prettytime's TimeFormat for hour units and renders a duration as its absolute
 * quantity plus a one-letter uppercase hour label. The label comes from the locale's prettytime
 * resource bundle and falls back to "h". Decoration returns the text unchanged, and both unrounded
 * variants delegate to their rounded counterparts.
 */
package com.sellenor.afriquelive.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.TimeFormat;

public class CustomHourTimeFormat  implements TimeFormat
{
    Locale mLocale;
    public CustomHourTimeFormat (Locale pLocale) {
        mLocale = pLocale;
    }

    @Override
    public String format (Duration pDuration)
    {
        String hourName =  "h";
        // getBundle searches the locale's parent chain and throws MissingResourceException if no
        // bundle is found at all.
        ResourceBundle boundle = ResourceBundle.getBundle("org.ocpsoft.prettytime.i18n.Resources", mLocale);
        String defaultHourName = "HourPluralName";
        if (boundle.containsKey(defaultHourName))
        {
            // Takes only the first letter after uppercasing, so a plural name of "hours" becomes
            // "H".
            hourName = boundle.getString(defaultHourName).toUpperCase().substring(0, 1);
        }
        // abs drops the sign prettytime gives past or future durations, so a quantity of -3 prints
        // "3 H".
        return Math.abs(pDuration.getQuantity ()) + " " + hourName;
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
