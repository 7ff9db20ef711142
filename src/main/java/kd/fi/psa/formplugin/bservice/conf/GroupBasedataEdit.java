/*
 * Edit form for tree-grouped base data that limits nesting to five levels and carries the parent
 * into the next new record. preOpenForm blocks adding a record under a parent at level 5 or
 * deeper. beforeDoOperation repeats the check on save, using the record's own level. After a
 * successful save-and-new, the parent id goes into the page cache, and afterCreateNewData reads it
 * to prefill parent on the next new record.
 */
package kd.fi.psa.formplugin.bservice.conf;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.common.FAFUtils;

public class GroupBasedataEdit extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        try {
            BaseShowParameter showParameter = (BaseShowParameter)e.getSource();
            if (showParameter.getBillStatus() == BillOperationStatus.ADDNEW) {
                // The parent arrives as a map whose "value" entry holds the parent id. Any other
                // shape skips the check.
                Object treeParentId = showParameter.getCustomParam("tree_parent_id");
                if (treeParentId instanceof Map) {
                    Object parent = ((Map) treeParentId).get("value");
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(parent.toString()), showParameter.getFormId());
                    // A parent at level 5 would give a level-6 child, so it is refused. A parent
                    // at level 4 allows a child at level 5.
                    if (dynamicObject.getLong("level") >= 5) {
                        e.setCancelMessage(ResManager.loadKDString("最多只能创建5级。","GroupBasedataEdit_0", "fi-psa-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
            }
        }catch (Exception ex){
            // Any error, for example a missing or non-numeric parent id, is rethrown through
            // FAFUtils.bizExption.
            throw FAFUtils.bizExption(ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Empty on the first open; afterDoOperation fills it only after a successful save-and-new.
        Object tree_parent_id = getPageCache().get("parent_id");
        if (tree_parent_id != null) {
            this.getModel().setValue("parent", Long.valueOf(String.valueOf(tree_parent_id)));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if (source instanceof Save) {
            // Checks the record's own level, allowing at most 5, which matches the parent-level
            // limit above.
            if ((int)getModel().getValue("level") > 5) {
                this.getView().showTipNotification(ResManager.loadKDString("最多只能创建5级。", "GroupBasedataEdit_0", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful save-and-new stores the parent, so the next new record opens under the
        // same parent.
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            Object parent_id = this.getModel().getValue("parent_id");
            this.getPageCache().put("parent_id", String.valueOf(parent_id));
        }
    }
}
