/*
 * HashMap of request parameters whose put returns the map itself instead of the previous value, so
 * calls chain: new BRHashMap("a", 1).put("b", 2).
 */
package com.welvolor.android.utils;

import java.util.HashMap;

public class BRHashMap extends HashMap<String, Object> {

    public BRHashMap() {
    }

    public BRHashMap(String key, Object value) {
        put(key, value);
    }

    @Override
    public BRHashMap put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
