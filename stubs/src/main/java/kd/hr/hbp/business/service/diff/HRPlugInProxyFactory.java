// Stand-in for the neighbouring module kd.hr.hbp: builds extension point proxies over the default implementation;
// no customisation is installed here, so no extension joins it.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
