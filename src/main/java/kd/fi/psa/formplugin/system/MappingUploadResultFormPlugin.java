/*
 * Opens a modal dialog that reports the result of a mapping upload and can open the error detail
 * dialog. The static open method serializes the whole MappingDataUploadDTO into the custom
 * parameter "uploadResult". When the form's data is created, the DTO is read back, its status
 * picks a localized summary with success and failure counts, and the summary goes into the
 * "result_text" label. Clicking "detail" reads the DTO again and passes its failed rows to
 * MappingUploadErrorDetailFormPlugin.open.
 */
package kd.fi.psa.formplugin.system;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.common.base.dto.MappingDataUploadDTO;

public class MappingUploadResultFormPlugin extends AbstractFormPlugin
{
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        this.addClickListeners("detail");
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        MappingDataUploadDTO mappingDataUploadDTO = this.getMappingDataUploadDTO();
        // tip starts empty, so an unmatched status leaves the label blank.
        String tip  ="";
        switch(mappingDataUploadDTO.getStatus())
        {
            case SUCCESS:
            {
                tip = String.format(ResManager.loadKDString("文件上传成功。（成功数据条数：%s；失败数据条数：0）", "FAFMappingUploadResultFormPlugin_0","fi-psa-formplugin"),mappingDataUploadDTO.getSuccessDataRows().size());
                // With full success there are no failed rows to show, so the "detail" link is
                // hidden.
                this.getView().setVisible(Boolean.FALSE,"detail");
                break;
            }
            case PARTIAL_SUCCESS:
            {
               // The positional specifiers %1$s and %2$s fix which count fills which slot; with 8
               // successes and 2 failures the text reads 8 then 2.
               tip = String.format(ResManager.loadKDString("文件上传完成。（成功数据条数：%1$s；失败数据条数：%2$s）","FAFMappingUploadResultFormPlugin_1","fi-psa-formplugin"),
                        mappingDataUploadDTO.getSuccessDataRows().size(),mappingDataUploadDTO.getFailedDataRows().size());
               break;
            }
            case FAIL:
            {
                tip = String.format(ResManager.loadKDString("文件上传失败。（成功数据条数：0；失败数据条数：%s）","FAFMappingUploadResultFormPlugin_2","fi-psa-formplugin"),mappingDataUploadDTO.getFailedDataRows().size());
                break;
            }
            default:
                break;
        }

        Label resultTextLabel = this.getControl("result_text");
        resultTextLabel.setText(tip);
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        String key = srcControl.getKey();
        if("detail".equals(key))
        {
            // The DTO is deserialized again on each click instead of being kept in a field, so the
            // custom parameter stays the only copy of the upload result.
            MappingUploadErrorDetailFormPlugin.open(this.getView(),this.getMappingDataUploadDTO().getFailedDataRows());
        }
    }

    private MappingDataUploadDTO getMappingDataUploadDTO(){
        return SerializationUtils.fromJsonString((String)this.getView().getFormShowParameter().getCustomParam("uploadResult"), MappingDataUploadDTO.class);
    }

    public static void open(IFormView view, MappingDataUploadDTO mappingDataUploadDTO)
    {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("psa_mappinguploadresult");
        formShowParameter.setCaption(ResManager.loadKDString("上传提示", "FAFMappingUploadResultFormPlugin_3","fi-psa-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // SerializationUtils is used on both ends, here and in getMappingDataUploadDTO, so the
        // JSON it writes is the format it later reads back.
        String jsonString = SerializationUtils.toJsonString(mappingDataUploadDTO);
        formShowParameter.setCustomParam("uploadResult",jsonString);
        view.showForm(formShowParameter);
    }
}
