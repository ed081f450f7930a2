// Stand-in for the host platform: a label; its text is recorded on the view.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        view.updateControlState(key, "text", text);
    }
}
