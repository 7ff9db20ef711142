/* Stand-in for the host platform: the base of tree list plug-ins: the tree model and view, node refresh and
 * the tree toolbar (btnnew, btnedit, btndel). */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeModel getTreeModel() {
        return ((host.ListView) getView()).tree().getModel();
    }

    public ITreeListView getTreeListView() {
        return ((host.ListView) getView()).tree();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }
}
