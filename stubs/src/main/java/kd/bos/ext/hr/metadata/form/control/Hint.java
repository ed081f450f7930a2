// Stand-in for the neighbouring module kd.bos.ext.hr: a hint box showing a text.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    public void setConent(String content) {
        view.updateControlState(key, "content", content);
    }
}
