package com.syratec.foundation.utility;

import org.json.JSONObject;

/**
 * Stand-in for the platform's JSON helpers.
 */
public final class JSONUtil {

    private JSONUtil() {
    }

    /**
     * The key's value as a string, or null when it is missing.
     */
    public static String getString(JSONObject jsonObj, String key) {
        return jsonObj.optString(key, null);
    }
}
