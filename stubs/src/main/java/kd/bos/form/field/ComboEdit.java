/* Stand-in for the host platform: a drop-down field's edit control. */
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
    /** The items the drop-down offers on this page. */
    public void setComboItems(java.util.List<ComboItem> items) {
        state().put("items", new java.util.ArrayList<>(items));
    }
}
