// Stand-in for the host platform: the edit control of a date field.
package kd.bos.form.field;

public class DateEdit extends DateTimeEdit {
}
