// Stand-in for the host platform, written from this project's calls.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Extension plug-ins registered per extension point; nothing is registered by default. */
public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTRY = new HashMap<>();
    private final T defaultImpl;
    private final String extPointKey;

    private PluginProxy(T defaultImpl, String extPointKey) {
        this.defaultImpl = defaultImpl;
        this.extPointKey = extPointKey;
    }

    /** Adds an extension to an extension point (for a test or a host). */
    public static synchronized void register(String extPointKey, Object plugin) {
        REGISTRY.computeIfAbsent(extPointKey, k -> new ArrayList<>()).add(plugin);
    }

    /** Removes every registered extension (with DataStore.reset). */
    public static synchronized void reset() {
        REGISTRY.clear();
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointKey) {
        return new PluginProxy<>(null, extPointKey);
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointKey, Object filter) {
        return new PluginProxy<>(defaultImpl, extPointKey);
    }

    @SuppressWarnings("unchecked")
    public synchronized List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (Object p : REGISTRY.getOrDefault(extPointKey, new ArrayList<>())) {
            plugins.add((T) p);
        }
        return plugins;
    }

    /** Calls every registered extension, or the default implementation when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<T> plugins = getPlugins();
        if (plugins.isEmpty() && defaultImpl != null) {
            plugins.add(defaultImpl);
        }
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
