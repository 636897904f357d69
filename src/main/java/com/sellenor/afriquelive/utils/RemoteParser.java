package com.sellenor.afriquelive.utils;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reads a server answer into a JSONObject.
 */
public class RemoteParser {

    private Context mContext;

    public RemoteParser(Context context) {
        mContext = context;
    }

    /**
     * The body of the entity as a JSON object (UTF-8 unless the entity says otherwise); null when
     * the body cannot be read or is not a JSON object.
     */
    public JSONObject parseResponse(HttpEntity entity) {
        if (entity == null)
            return null;
        try {
            // A charset named by the entity wins. UTF-8 is used only when none is given.
            String body = EntityUtils.toString(entity, "UTF-8");
            return new JSONObject(body.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
