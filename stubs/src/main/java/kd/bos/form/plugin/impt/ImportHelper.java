// Stand-in for the host platform: import helpers: the width of an Excel column for its caption.
package kd.bos.form.plugin.impt;

public class ImportHelper {
    /** Width in 1/256 of a character: the configured width (in characters) or the caption's, wide characters counting two. */
    public static int calcColumnWidth(String caption, int minWidth, double colWidth) {
        int chars = 0;
        for (char c : String.valueOf(caption).toCharArray()) {
            chars += c > 0xff ? 2 : 1;
        }
        double width = colWidth > 0 ? colWidth : Math.max(chars + 2, minWidth);
        return (int) Math.min(255 * 256, width * 256);
    }
}
