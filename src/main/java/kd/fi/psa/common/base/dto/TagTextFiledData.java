package kd.fi.psa.common.base.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * 一对文本、取值字段的数据，在设值弹窗间传递（可经 JSON 往返）
 */
public class TagTextFiledData {
    private String textField;
    private String valueField;
    private String text;
    private String value;
    private String caption;
    private String status = "EDIT";
    private Map<String, Object> params = new HashMap<>();

    public TagTextFiledData() {
    }

    public TagTextFiledData(String textField, String valueField) {
        this.textField = textField;
        this.valueField = valueField;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
    }
}
