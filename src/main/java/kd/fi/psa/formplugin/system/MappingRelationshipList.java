/*
 * Guards and scopes a mapping-relationship list by analysis system. Opening is cancelled, with
 * OrgHelper's message, unless OrgHelper grants permission on psa_anasystemsetting. When the
 * anaSystemId custom parameter is positive, it filters rows by anasystem and is passed on to any
 * bill opened from the list. A successful delete refreshes a parent psa_anasystemconfig view.
 */
package kd.fi.psa.formplugin.system;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.helper.OrgHelper;

public class MappingRelationshipList extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if(source instanceof FormShowParameter){
            FormShowParameter showParameter = (FormShowParameter) source;
            boolean hasPermission = OrgHelper.checkPermission(showParameter, "psa_anasystemsetting");
            if(!hasPermission){
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "psa_anasystemsetting"));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A missing or non-positive id, such as null or 0, leaves the list unfiltered. The cast
        // requires the parameter to be a Long.
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0) {
            QFilter filter = new QFilter("anasystem", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0) {
            // Passing the id on gives the opened bill the same anaSystemId scope that filters this
            // list.
            e.getParameter().setCustomParam("anaSystemId",anaSystemId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if("delete".equals(operateKey) && operationResult.isSuccess()){
            //删除时更新父页面
            IFormView anaSystemConfigView = this.getView().getParentView();
            // The refresh runs only when the parent is the analysis-system config form.
            // sendFormAction carries the parent's update back through this view, because the
            // current request belongs to the list.
            if(anaSystemConfigView != null && "psa_anasystemconfig".equals(anaSystemConfigView.getEntityId())){
                anaSystemConfigView.updateView();
                this.getView().sendFormAction(anaSystemConfigView);
            }
        }
    }
}
