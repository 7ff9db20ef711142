/*
 * Handles the analysis system setting form. Before save, it copies the bytemplate custom parameter
 * into the save option variables. After a successful save, it returns a value chosen by the
 * parent's entity: "1" for the configuration page, or, for the list, either the save's custom show
 * parameters (template mode) or the new record's primary key.
 */
package kd.fi.psa.formplugin.system;

import java.util.Map;

import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AnalysisSystemPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // bytemplate is null when the form was opened by plain new. The variable is set either
        // way, so the save sees "true" or null.
        if(args.getSource() instanceof Save){
            Save save = (Save)args.getSource();
            String bytemplate = (String)getView().getFormShowParameter().getCustomParam("bytemplate");
            save.getOption().setVariableValue("bytemplate", bytemplate);
        }
    }




    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 保存成功后，返回数据给父界面
        if(args.getSource() instanceof Save && args.getOperationResult().isSuccess()){
            IFormView parentView = getView().getParentView();
            if(parentView != null){
                String entityId = parentView.getEntityId();
                // Any other parent entity, or no parent at all, receives nothing.
                if ("psa_anasystemconfig".equals(entityId)) {
                    getView().returnDataToParent("1");
                } else if ("bos_list".equals(entityId)) {
                    String bytemplate = (String)getView().getFormShowParameter().getCustomParam("bytemplate");
                    if ("true".equals(bytemplate)) {
                        OperationResult operationResult = args.getOperationResult();
                        // In template mode the save reports through its interaction context;
                        // AnalysisSystemList reads systemId from this map.
                        Map<String, String> parameter = operationResult.getInteractionContext().getCustShowParameter();
                        getView().returnDataToParent(parameter);
                    } else {
                        Object pkValue = getModel().getDataEntity().getPkValue();
                        getView().returnDataToParent(pkValue);
                    }
                }
            }
        }
    }
}
