/* Stand-in for the host platform: a date field's edit control. */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
