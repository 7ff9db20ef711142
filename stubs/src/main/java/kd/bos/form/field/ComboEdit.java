/* Stand-in for the host platform: a drop-down field's edit control. */
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
    /** The items the drop-down offers on this page (none: no items). */
    public void setComboItems(java.util.List<ComboItem> items) {
        state().put("items", items == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(items));
    }
}
