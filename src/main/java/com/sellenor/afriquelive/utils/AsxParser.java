package com.sellenor.afriquelive.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the stream URLs of an ASX playlist (the HREF of its REF and ENTRYREF elements).
 */
public class AsxParser {

    private static final Pattern REF = Pattern.compile(
            "<\\s*(?:ENTRY)?REF\\s+[^>]*?HREF\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
            Pattern.CASE_INSENSITIVE);

    /**
     * The stream URLs in playlist order, null when the playlist has none.
     */
    public ArrayList<String> parsing(String asx) {
        if (asx == null)
            return null;
        ArrayList<String> urls = new ArrayList<String>();
        Matcher m = REF.matcher(asx);
        while (m.find()) {
            String url = m.group(1) != null ? m.group(1) : (m.group(2) != null ? m.group(2) : m.group(3));
            url = url.trim().replace("&amp;", "&");
            if (!url.equals(""))
                urls.add(url);
        }
        return urls.isEmpty() ? null : urls;
    }
}
