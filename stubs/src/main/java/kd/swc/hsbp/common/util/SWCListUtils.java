// Stand-in for the neighbouring module kd.swc.hsbp: null-safe list tests.
package kd.swc.hsbp.common.util;

import java.util.List;

public class SWCListUtils {

    private SWCListUtils() {
    }

    /** True for a null or empty list. */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
