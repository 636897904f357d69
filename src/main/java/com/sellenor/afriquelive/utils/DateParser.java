/*
 * Turns feed date text into a Date by trying a fixed list of patterns in order. The first pattern
 * that strictly reads the whole trimmed text wins; text that no pattern fully reads yields null.
 */
package com.sellenor.afriquelive.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of RSS (RFC 822) and Atom (RFC 3339) feeds.
 */
public class DateParser {

    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "EEE MMM dd HH:mm:ss zzz yyyy",
            "yyyy-MM-dd",
    };

    /**
     * The date the whole text gives in one of the feed formats, or null.
     */
    public static Date parseDate(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        for (String format : FORMATS) {
            // A new formatter is made for each try; Locale.US lets English day and month names
            // parse whatever the device language.
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            // The parse must end at the end of the text, or a pattern reading only a leading part,
            // such as the day of a timestamp, would be accepted.
            if (d != null && pos.getIndex() == s.length())
                return d;
        }
        return null;
    }
}
