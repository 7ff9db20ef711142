/* Stand-in for the host platform: hears row selection in an entry grid. */
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent evt);
}
