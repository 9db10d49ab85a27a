/*
 * Stand-in for the platform's distributed cache: text values in memory, each gone after its timeout;
 * a number kept as text can be counted up.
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

    /** Adds to a number kept under the key (a new one starts at 0) and returns the sum; it keeps its timeout. */
    public synchronized long incrBy(String key, int step) {
        Object value = get(key);
        long sum = (value == null ? 0L : Long.parseLong(value.toString())) + step;
        Object[] entry = values.get(key);
        values.put(key, new Object[]{String.valueOf(sum), entry == null ? Long.MAX_VALUE : entry[1]});
        return sum;
    }

    public void expireAfter(String key, int timeoutSeconds) {
        Object value = get(key);
        if (value != null) {
            values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }
    }
}
