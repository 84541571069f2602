/*
 * Stand-in for io.branch.sdk.android:library (Branch deep links), which cannot be had here: the
 * link service's server is out of reach, so a session reads the link's data from the opening
 * Uri's own query parameters (e.g. ?event=<uid> or ?transfer_invited_qr=<code>) and hands them to
 * the callback as the content metadata. No Uri (or one without parameters): no data, no error.
 */
package io.branch.referral.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only custom metadata is kept; Branch's standard fields such as schema, price and quantity, and
 * getCustomMetadata, have no match here.
 */
public class ContentMetadata {
    private final Map<String, String> customMetadata = new LinkedHashMap<>();

    public ContentMetadata addCustomMetadata(String key, String value) {
        customMetadata.put(key, value);
        return this;
    }

    /** The link's keys at the top level, e.g. {"event": "<uid>"}. */
    public JSONObject convertToJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : customMetadata.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                // put only fails for a null key, and query parameter names are never null.
            }
        }
        return json;
    }
}
