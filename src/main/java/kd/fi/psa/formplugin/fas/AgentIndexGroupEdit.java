/*
 * Remembers the parent group across save-and-new. After a successful save-and-new, the current
 * parent_id goes into the page cache under "parent_id". The new record created next reads it back
 * into its parent field. That cache key is the only state shared by the two handlers.
 */
package kd.fi.psa.formplugin.fas;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class AgentIndexGroupEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object tree_parent_id = this.getPageCache().get("parent_id");
        if (tree_parent_id != null) {
            // The cached value is held as a string, so it is parsed into a Long before it is set
            // as the parent.
            this.getModel().setValue("parent", Long.valueOf(String.valueOf(tree_parent_id)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            Object parent_id = this.getModel().getValue("parent_id");
            this.getPageCache().put("parent_id", String.valueOf(parent_id));
        }
    }
}
