/*
 * Limits how deep the AI index group tree can grow. When btnnew is clicked on a node other than
 * the root, that node's record is loaded from cache by its id and its level is checked. A level
 * above 9 shows a tip and cancels the click, which caps groups at ten levels. Other buttons, and
 * new under the root, go straight to the template plugin's handling.
 */
package kd.fi.psa.formplugin.fas;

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
 * AI指标分组列表插件
 *
 */
public class AgentIndexTreeList extends TemplateGroupBaseDataPlugin {

    @Override
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control) e.getSource();
        GroupProp prop = this.getTreeModel().getGroupProp();
        // 模型标识
        String entityId = prop.getBaseEntityId();
        // 当前节点 id
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        if (ctl.getKey().equals("btnnew") && !currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
            // The current node id is a numeric string, parsed to a long to load the record of the
            // tree's base entity. A null level skips the limit.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(currentNodeId), entityId);
            Object level = dynamicObject.get("level");
            if (level != null && (Integer) level > 9) {
                this.getView().showTipNotification(ResManager.loadKDString("“AI指标分组”最多只能创建10级。", "FAFAgentIndexTreeList_0", "fi-psa-formplugin"));
                ((BeforeClickEvent) e).setCancel(true);
                return;
            }
        }
        super.treeToolbarClick(e);
    }
}
