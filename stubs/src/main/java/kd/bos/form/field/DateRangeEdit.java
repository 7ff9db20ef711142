/* Stand-in for the host platform: a date range's edit control (a start and an end date field). */
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
}
