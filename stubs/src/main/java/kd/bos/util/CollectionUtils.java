// Stand-in for the host platform: null-safe emptiness tests of collections and maps, the same as
// kd.bos.orm.util.CollectionUtils.
package kd.bos.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
