/* Stand-in for the host platform: Enter was pressed in a search box. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The search as fields with their values: one field whose values are the words typed. */
    public java.util.List<Object> getSearchFields() {
        java.util.List<Object> fields = new java.util.ArrayList<>();
        if (text != null && !text.trim().isEmpty()) {
            java.util.Map<String, Object> field = new java.util.HashMap<>();
            field.put("value", new java.util.ArrayList<>(java.util.Arrays.asList(text.trim().split("\\s+"))));
            fields.add(field);
        }
        return fields;
    }
}
