// Stand-in for the host platform: the edit control of a integer field.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
