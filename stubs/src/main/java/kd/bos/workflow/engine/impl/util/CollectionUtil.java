// Stand-in for the host platform: collection checks.
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

public class CollectionUtil {
    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
