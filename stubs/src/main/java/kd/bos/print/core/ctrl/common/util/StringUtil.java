// Stand-in for the host platform: string checks.
package kd.bos.print.core.ctrl.common.util;

public class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }
}
