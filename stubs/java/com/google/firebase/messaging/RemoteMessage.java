// Stand-in for Firebase's RemoteMessage: a push message read from the delivering intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String KEY_TTL = "google.ttl";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /**
     * The message's data: the extras, whose values are strings, except the "google."-prefixed delivery fields.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.")) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }

    public int getTtl() {
        return extras.getInt(KEY_TTL);
    }
}
