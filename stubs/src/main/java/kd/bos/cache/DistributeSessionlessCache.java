/* Stand-in for the host platform: a distributed cache, here a map in memory; timeouts are ignored. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public void put(String key, String value) {
        VALUES.put(region + "|" + key, value);
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) VALUES.get(region + "|" + key);
    }

    public boolean contains(String key) {
        return VALUES.containsKey(region + "|" + key);
    }

    public void remove(String key) {
        VALUES.remove(region + "|" + key);
    }
}
