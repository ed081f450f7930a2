// Stand-in for the neighbouring module kd.swc.hsbp: grid helpers; setGridStyle colours the text of one cell.
package kd.swc.hsbp.common.util;

import kd.bos.form.IClientViewProxy;

public final class SWCGridUtils {
    private SWCGridUtils() {
    }

    /** Sends the client the fore colour of a cell (row index counted over all pages). */
    public static void setGridStyle(IClientViewProxy clientService, String entryKey, int row, String fieldKey,
        String foreColor) {
        clientService.invokeControlMethod(entryKey + "#" + row + "." + fieldKey, "forecolor", foreColor);
    }
}
