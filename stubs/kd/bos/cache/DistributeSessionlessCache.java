/*
 * Stand-in for the platform's distributed cache: text values in memory, each gone after its timeout.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        Object[] entry = values.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return entry[0];
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    /** Stand-in internals: drops every value. */
    public void clear() {
        values.clear();
    }
}
