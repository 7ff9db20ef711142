/*
 * Fills in a new index group's parent so the chain of save-and-new stays under one parent node.
 * The page cache key "parent_id" carries the value from afterDoOperation to the next
 * afterCreateNewData.
 */
package kd.fi.psa.formplugin.system.index;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 分组编辑
 */

public class IndexGroupEdit extends AbstractBillPlugIn {

    //新增默认带上父 节点
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //默认当前树节点
        Object tree_parent_id = getPageCache().get("parent_id");
        // With nothing cached, the parent field keeps whatever default the new record has.
        if (tree_parent_id != null) {
            this.getModel().setValue("parent", Long.valueOf(String.valueOf(tree_parent_id)));
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        FormOperate s = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful SaveAndNew stores the value, so the record created next reads it back
        // in afterCreateNewData.
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            Object value = this.getModel().getValue("parent_id");
            this.getPageCache().put("parent_id", String.valueOf(value));
        }
    }
}
