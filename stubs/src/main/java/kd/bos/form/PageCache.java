// Stand-in for the host platform, written from this project's calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** The page cache of one view: plain text values and a separate store for long text. */
public class PageCache implements IPageCache {
    /**
     * Values live only in this object's two maps and vanish with it, unlike the platform, where
     * the page cache keeps them for the page across requests.
     */
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> bigObjects = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }
}
