// Stand-in for the host platform: the edit control of a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    /** The listener's click is fired when the field's button is clicked (runner: click FIELD). */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }
}
