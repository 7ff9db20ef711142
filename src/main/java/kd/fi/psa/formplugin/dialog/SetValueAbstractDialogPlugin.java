/*
 * Base for dialogs that receive a TagTextFiledData as a JSON custom parameter under P_DATA. It
 * parses that parameter once and sends the btnok click to btnOk, which subclasses override to
 * return their result.
 */
package kd.fi.psa.formplugin.dialog;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.common.base.dto.TagTextFiledData;

/**
 * 设置值类对话框基础插件
 */
public abstract class SetValueAbstractDialogPlugin extends AbstractFormPlugin {

    /**
     * Key shared by openers that write the JSON and by both readers below.
     */
    public static final String P_DATA = "TagTextFiledData_json";
    /**
     * 对话框数据
     */
    private TagTextFiledData data;

    /**
     * Parses on the first call and caches the result. A blank or missing parameter yields an empty
     * TagTextFiledData rather than null, and parse failures are wrapped in KDBizException.
     */
    protected TagTextFiledData getTagTextFiledData() {
        try {
            if (data == null) {
                Object value = this.getView().getFormShowParameter().getCustomParam(P_DATA);
                if (StringUtils.isNotBlank(value)) {
                    data = SerializationUtils.fromJsonString((String) value, TagTextFiledData.class);
                } else {
                    data = new TagTextFiledData();
                }
            }
            return data;
        } catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("psa.exception", "getTagTextFiledData erro: " + ex.getMessage()));
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        try {
            // Parses earlier, while control metadata is loading, when the event source is the show
            // parameter; a blank value leaves the cached data as it was.
            if (e.getSource() instanceof FormShowParameter) {
                FormShowParameter parameter = (FormShowParameter) e.getSource();
                Object value = parameter.getCustomParam(P_DATA);
                if (StringUtils.isNotBlank(value)) {
                    data = SerializationUtils.fromJsonString((String) value, TagTextFiledData.class);
                }
            }
        } catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("psa.exception", "loadCustomControlMetas erro: " + ex.getMessage()));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {
            btnOk();
        }
    }

    /**
     * 确定按钮点击事件
     */
    protected void btnOk() {

    }

    /**
     * Caps text at 200 characters; e.g. a 250-character string keeps its first 200, while null or
     * shorter text is returned unchanged.
     */
    protected String trimText(String text) {
        if (text != null && text.length() > 200) {
            return text.substring(0, 200);
        }
        return text;
    }

}
