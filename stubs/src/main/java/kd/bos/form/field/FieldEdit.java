// Stand-in for the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        view.updateControlState(key, "mustinput", mustInput);
    }
}
