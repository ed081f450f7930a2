// Stand-in for the host platform: whether loaded rows share a cache of the base data they refer to (the stand-in
// always reads the store, so the switch is only kept).
package kd.bos.orm.datamanager;

public final class CachedLoadReferenceObjectManager {
    private static boolean disabled;

    private CachedLoadReferenceObjectManager() {
    }

    public static void disableRefBasedataCache(boolean disable) {
        disabled = disable;
    }

    public static boolean isRefBasedataCacheDisabled() {
        return disabled;
    }
}
