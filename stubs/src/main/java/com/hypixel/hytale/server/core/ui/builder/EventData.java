// Stand-in for the Hytale server: the key/value payload a UI event binding sends.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {

    private final Map<String, String> data = new LinkedHashMap<>();

    private EventData() {
    }

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        data.put(key, value);
        return this;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
