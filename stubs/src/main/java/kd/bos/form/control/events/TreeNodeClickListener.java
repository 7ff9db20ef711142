/* Stand-in for the host platform: hears clicks on the nodes of a tree control. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
