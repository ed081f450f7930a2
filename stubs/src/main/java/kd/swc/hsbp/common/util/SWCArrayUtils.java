// Stand-in for the neighbouring module kd.swc.hsbp: null-safe array tests.
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.ArrayUtils;

public class SWCArrayUtils {

    private SWCArrayUtils() {
    }

    /** True for a null or empty array. */
    public static boolean isEmpty(Object[] array) {
        return ArrayUtils.isEmpty(array);
    }
}
