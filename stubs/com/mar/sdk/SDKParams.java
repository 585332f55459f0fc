// Stand-in for the game SDK host's params (not the real host): the host's key-value settings.
package com.mar.sdk;

import java.util.Map;

public class SDKParams {
    private final Map<String, String> values;

    public SDKParams(Map<String, String> values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.get(key);
    }

    /** 0 for a missing key. */
    public int getInt(String key) {
        String value = values.get(key);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }
}
