package com.sellenor.afriquelive.utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * A list of article rows in which an article is known by its link (by its title when it has no
 * link), so a row read from a feed is found among the stored rows although these carry more keys.
 */
public class FeedArrayList<E extends Map<String, String>> extends ArrayList<E> {

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public int indexOf(Object o) {
        if (!(o instanceof Map))
            return super.indexOf(o);
        // The link is the identity when the row has one. A row without a link is matched by its
        // title.
        String key = ((Map) o).get("link") != null ? "link" : "title";
        Object value = ((Map) o).get(key);
        // A row with neither link nor title falls back to whole-map equality.
        if (value == null)
            return super.indexOf(o);
        // Linear scan, so contains, indexOf and addIfLonger each cost O(n).
        for (int i = 0; i < size(); i++) {
            if (value.equals(get(i).get(key)))
                return i;
        }
        return -1;
    }

    /**
     * Adds the article, or, when the list already holds it, keeps whichever of the two rows
     * carries more text. Returns true when the entry went into the list.
     */
    @SuppressWarnings("unchecked")
    public boolean addIfLonger(Map<String, String> entry) {
        int i = indexOf(entry);
        if (i < 0)
            return add((E) entry);
        // The length counts the characters of all values, not the keys. On a tie the stored row
        // stays.
        if (textLength(entry) > textLength(get(i))) {
            set(i, (E) entry);
            return true;
        }
        return false;
    }

    private static int textLength(Map<String, String> entry) {
        int length = 0;
        for (String value : entry.values()) {
            if (value != null)
                length += value.length();
        }
        return length;
    }
}
