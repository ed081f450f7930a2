// Stand-in for the host platform: whether loaded rows share a cache of the base data they refer to (the stand-in
// always reads the store, so switching the cache off changes nothing).
package kd.bos.orm.datamanager;

public final class CachedLoadReferenceObjectManager {
    private CachedLoadReferenceObjectManager() {
    }

    public static void disableRefBasedataCache(boolean disable) {
    }
}
