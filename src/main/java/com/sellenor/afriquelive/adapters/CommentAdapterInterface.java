/*
 * Per-position access to comment entries and their like and unlike counts, plus clearing all
 * entries.
 */
package com.sellenor.afriquelive.adapters;

import java.util.Map;

public interface CommentAdapterInterface {

    int getLikes(int position);
    int getUnLikes(int position);
    int incrementLikes(int position);
    int incrementUnLikes(int position);
    Map<String, String> getEntry(int position);
    void clear();
}
