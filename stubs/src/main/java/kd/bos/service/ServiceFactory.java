// Stand-in for the host platform: looks up micro-services by interface; none is deployed in the stand-in unless
// registered, so a lookup may give null.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(Class<?> type, Object service) {
        SERVICES.put(type, service);
    }

    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }
}
