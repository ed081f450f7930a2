// Stand-in for the host platform: what the client holds of a form: the state of its grids, and the cell styles the
// plug-ins send to it (recorded on the view).
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    AbstractGrid.GridState getEntryState(String entryKey);

    /** Calls a method of a client control (recorded as its state). */
    void invokeControlMethod(String key, String methodName, Object... args);
}
