package com.sellenor.afriquelive.utils;

public class StringHelper {

    /**
     * Escapes a text for an SQL string literal: each single quote is doubled. Null stays null.
     */
    public static String escapeSQL(String text) {
        if (text == null)
            return null;
        // Only quotes change, e.g. "it's" becomes "it''s". Backslashes and other characters pass
        // as they are.
        return text.replace("'", "''");
    }
}
