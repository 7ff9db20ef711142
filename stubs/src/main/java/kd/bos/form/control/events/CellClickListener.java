/* Stand-in for the host platform: hears clicks and double clicks on entry-grid cells. */
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
