/*
 * Stops new index groups from being created below the tenth level of the group tree. Before a new
 * node is added under a non-root node, the selected node's level is read from its cached record. A
 * blocked click is cancelled with a tip, and every other click goes on to the base tree handling.
 */
package kd.fi.psa.formplugin.system.index;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 指标树插件
 */

public class IndexTreeList extends TemplateGroupBaseDataPlugin {

    /**
     * 工具栏预处理
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = getTreeModel();

        Control ctl = (Control) e.getSource();
        GroupProp prop = getTreeModel().getGroupProp();
        String entityId = prop.getBaseEntityId();
        String customBtnKey = ctl.getKey();
        //获取选中的节点
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        // Adding under the root is never checked, so only children of stored groups are limited.
        if (customBtnKey.equals("btnnew") && !currentNodeId.equals(getTreeModel().getRoot().getId())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(currentNodeId), entityId);
            Object level = dynamicObject.get("level");
            // A level above 9 blocks the click; for example, a selected node at level 10 cannot
            // get a child at level 11, while a node at level 9 can.
            if (level != null && ((int) level) > 9) {
                getView().showTipNotification(ResManager.loadKDString("“指标分组”最多只能创建10级。","FAFIndexTreeList_0",
                        "fi-psa-formplugin",new Object[0]));
                ((BeforeClickEvent) e).setCancel(true);
                // Returning here skips the base handler, so no new-node form is opened.
                return;
            }
        }
        super.treeToolbarClick(e);
    }
}
