// Stand-in for the host platform: looks up micro-services by interface; none is deployed in the stand-in, so a
// lookup gives null.
package kd.bos.service;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        return null;
    }
}
