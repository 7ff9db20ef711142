/* Stand-in for the host platform: the tree list of a base data with groups. The tree toolbar's btnnew opens
 * a new group under the current node. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractTreeListPlugin;

public class TemplateGroupBaseDataPlugin extends AbstractTreeListPlugin {
    @Override
    public void treeToolbarClick(EventObject e) {
        if (!"btnnew".equals(((Control) e.getSource()).getKey())) {
            return;
        }
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId(getTreeModel().getGroupProp().getBaseEntityId());
        sp.setStatus(OperationStatus.ADDNEW);
        sp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(sp);
        String nodeId = String.valueOf(getTreeModel().getCurrentNodeId());
        if (!nodeId.equals(getTreeModel().getRoot().getId())) {
            getView().getView(sp.getPageId()).getModel().setValue("parent", Long.valueOf(nodeId));
        }
    }
}
