/*
 * Shows a modal summary of a budget upload and opens the error detail form on request. open
 * serialises the upload result DTO into the uploadResult custom parameter. afterCreateNewData
 * deserialises it to put a localised success and failure count message in the result_text label,
 * and click deserialises it again to pass its failed rows to
 * BudgetUploadErrorDetailFormPlugin.open.
 */
package kd.fi.psa.formplugin.budget;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.business.base.budget.dto.AgentBudgetDataUploadDTO;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

public class BudgetUploadResultFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Registers the detail control so that click fires for it.
        this.addClickListeners("detail");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        try{
            AgentBudgetDataUploadDTO mappingDataUploadDTO = getMappingDataUploadDTO();
            String tip = "";
            // The status picks the message: SUCCESS shows only the success count and hides the
            // detail control, because the message reports zero failures; PARTIAL_SUCCESS shows
            // both counts, for example 8 successes and 2 failures; FAIL shows only the failure
            // count. Any other status leaves tip empty, so the label is set to an empty text.
            switch (mappingDataUploadDTO.getStatus()){
                case SUCCESS:
                    tip = String.format(ResManager.loadKDString("文件上传全部成功：成功%s条，失败0条。", "BudgetUploadResultFormPlugin_0", "fi-psa-formplugin"),
                            mappingDataUploadDTO.getSuccessDataRows().size());
                    getView().setVisible(false, "detail");
                    break;
                case PARTIAL_SUCCESS:
                    // The positional %1$s and %2$s keep the success and failure counts bound to
                    // their places even if a translation reorders them.
                    tip = String.format(ResManager.loadKDString("文件上传部分成功：成功%1$s条，失败%2$s条。", "BudgetUploadResultFormPlugin_1", "fi-psa-formplugin"),
                            mappingDataUploadDTO.getSuccessDataRows().size(), mappingDataUploadDTO.getFailedDataRows().size());
                    break;
                case FAIL:
                    tip = String.format(ResManager.loadKDString("文件上传失败：成功0条，失败%s条。", "BudgetUploadResultFormPlugin_2", "fi-psa-formplugin"), mappingDataUploadDTO.getFailedDataRows().size());
                    break;
                default:
                    break;
            }

            Label resultTextLabel = (Label) getControl("result_text");
            resultTextLabel.setText(tip);
        }catch (Exception e){
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        try{
            // 点击错误详情
            if ("detail".equals(key)) {
                // The DTO is rebuilt from the form parameter on each click rather than kept in a
                // field, so the form holds no state between events.
                BudgetUploadErrorDetailFormPlugin.open(
                        this.getView(),
                        getMappingDataUploadDTO().getFailedDataRows()
                );
            }
        }catch (Exception e){
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    private AgentBudgetDataUploadDTO getMappingDataUploadDTO() {
        return SerializationUtils.fromJsonString(
                (String)getView().getFormShowParameter().getCustomParam("uploadResult"),
                AgentBudgetDataUploadDTO.class
        );
    }

    /**
     * The DTO goes through SerializationUtils.toJsonString here, and getMappingDataUploadDTO reads
     * it back from the uploadResult parameter with the same utility, so both sides must agree on
     * that format.
     */
    public static void open(IFormView view, AgentBudgetDataUploadDTO mappingDataUploadDTO) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("psa_budgetuploadresult");
        formShowParameter.setCaption(ResManager.loadKDString("上传提示", "BudgetUploadResultFormPlugin_3", "fi-psa-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("uploadResult", SerializationUtils.toJsonString(mappingDataUploadDTO));
        view.showForm(formShowParameter);
    }
}
