/*
 * After a successful "viewbill" operation, opens the bill named by the current record's
 * sourcebilltype and sourcebillid in a new main tab. No open status is set here.
 */
package kd.fi.psa.formplugin.contract;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DeliverOverAnalysisFormPlugin extends AbstractFormPlugin {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        OperationResult operationResult = e.getOperationResult();
        // Other operation keys and failed operations open nothing.
        if ("viewbill".equals(e
                .getOperateKey()
        ) && operationResult.isSuccess()) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(getModel()
                    .getDataEntity().getLong("sourcebillid"));
            billShowParameter
                    .setFormId(getModel().getDataEntity().getString("sourcebilltype"));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }

    }

}
