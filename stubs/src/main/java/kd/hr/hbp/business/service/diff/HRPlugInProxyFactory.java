// Stand-in for the neighbouring module kd.hr.hbp: builds extension point proxies over the default implementation
// and the extensions registered for the point's interface.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRPlugInProxyFactory {
    private static final Map<Class<?>, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    /** Registers an extension of an extension point (what an installed customisation does). */
    public static <T> void register(Class<T> type, T extension) {
        EXTENSIONS.computeIfAbsent(type, k -> new ArrayList<>()).add(extension);
    }

    public static void clear() {
        EXTENSIONS.clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        List<T> list = new ArrayList<>();
        for (Object ext : EXTENSIONS.getOrDefault(type, new ArrayList<>())) {
            list.add((T) ext);
        }
        return new HRPluginProxy<>(defaultImpl, list);
    }
}
