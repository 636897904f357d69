/*
 * Formats a prettytime duration in minutes as its absolute quantity followed by a short minute
 * label. The label is cut from the locale's prettytime bundle, with "min" as the fallback. Unlike
 * the other unit formats here, it keeps the case and up to three letters. Decoration is a
 * pass-through.
 */
package com.sellenor.afriquelive.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.TimeFormat;

public class CustomMinuteTimeFormat implements TimeFormat
{
    Locale mLocale;
    public CustomMinuteTimeFormat (Locale pLocale) {
        mLocale = pLocale;
    }
    @Override
    public String format (Duration pDuration)
    {
        String minuteName =  "min";
        ResourceBundle boundle = ResourceBundle.getBundle("org.ocpsoft.prettytime.i18n.Resources", mLocale);
        String defaultMinuteName = "MinutePluralName";
        if (boundle.containsKey (defaultMinuteName))
        {
            minuteName = boundle.getString(defaultMinuteName);
            // min() keeps names shorter than three characters whole, while "minutes" becomes
            // "min".
            minuteName = minuteName.substring(0, Math.min(3, minuteName.length()));
        }
        // A quantity of -5 with the fallback label yields "5 min", with no past or future wording.
        return Math.abs (pDuration.getQuantity ()) + " " + minuteName;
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
