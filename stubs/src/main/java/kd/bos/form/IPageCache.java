/* Stand-in for the host platform: the cache of one page. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    String getPageId();

    /** A large value: kept like any other entry of the page cache. */
    default void putBigObject(String key, String value) {
        put(key, value);
    }

    default String getBigObject(String key) {
        return get(key);
    }
}
