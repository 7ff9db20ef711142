/*
 * Carries a text/value pair bound to two form fields as it passes into and out of a popup.
 * pickValue reads the two fields from a data model, callBackValue or cast takes the popup's
 * return, and fillValue writes text and value back. noResult, set by callBackValue, is what makes
 * fillValue skip writing. Because that flag is transient, Java serialization does not carry it.
 */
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
    /**
     * New objects start in "EDIT"; nothing in this class reads status.
     */
    private String status = "EDIT";
    private Map<String, Object> params = new HashMap<>();
    /** 弹窗关闭而没有返回 */
    private transient boolean noResult;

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

    /**
     * 读文本、取值字段（分录字段读其当前行）
     */
    public TagTextFiledData pickValue(kd.bos.entity.datamodel.IDataModel model) {
        // Non-null values of any type become strings through String.valueOf, e.g. Long 42 gives
        // "42"; null stays null rather than becoming "null".
        Object t = model.getValue(textField);
        Object v = model.getValue(valueField);
        text = t == null ? null : String.valueOf(t);
        value = v == null ? null : String.valueOf(v);
        return this;
    }

    /**
     * 读分录当前行的文本、取值字段
     */
    public TagTextFiledData pickValue(kd.bos.entity.datamodel.IDataModel model, String entryKey) {
        // Unlike the one-argument form, values are cast rather than converted, so both fields must
        // hold a String or null at that row.
        int row = model.getEntryCurrentRowIndex(entryKey);
        text = (String) model.getValue(textField, row);
        value = (String) model.getValue(valueField, row);
        return this;
    }

    /**
     * 取弹窗的返回：列表选择的 id、名称各以逗号相连；另一份 TagTextFiledData 取其值与文本；没有返回时不取
     */
    public TagTextFiledData callBackValue(Object returnData) {
        // Reset on every call, so a later non-null return clears an earlier no-result state. A
        // return of another type leaves text and value unchanged but still counts as a result for
        // fillValue.
        noResult = returnData == null;
        if (returnData instanceof kd.bos.entity.datamodel.ListSelectedRowCollection) {
            StringBuilder ids = new StringBuilder();
            StringBuilder names = new StringBuilder();
            for (kd.bos.entity.datamodel.ListSelectedRow row : (kd.bos.entity.datamodel.ListSelectedRowCollection) returnData) {
                // A comma goes before every entry but the first: selected keys 11 and 12 give
                // "11,12". An empty selection leaves both value and text as empty strings.
                ids.append(ids.length() == 0 ? "" : ",").append(row.getPrimaryKeyValue());
                names.append(names.length() == 0 ? "" : ",").append(row.getName());
            }
            value = ids.toString();
            text = names.toString();
        } else if (returnData instanceof TagTextFiledData) {
            value = ((TagTextFiledData) returnData).getValue();
            text = ((TagTextFiledData) returnData).getText();
        }
        return this;
    }

    /**
     * 把文本、取值写回两个字段；弹窗没有返回时不写
     */
    public void fillValue(kd.bos.entity.datamodel.IDataModel model) {
        if (noResult) {
            return;
        }
        model.setValue(textField, text);
        model.setValue(valueField, value);
    }

    /**
     * 弹窗返回的 TagTextFiledData 改用本对象的文本、取值字段；其他返回仍为本对象
     */
    public TagTextFiledData cast(Object returnData) {
        // Returns the popup's own object with its field keys changed to this object's, so
        // fillValue on it writes into the same two fields. Its noResult is its own, false unless
        // callBackValue ran on it.
        if (returnData instanceof TagTextFiledData) {
            TagTextFiledData data = (TagTextFiledData) returnData;
            data.setTextField(textField);
            data.setValueField(valueField);
            return data;
        }
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // A null argument is replaced by an empty map, so getParams never returns null.
        this.params = params == null ? new HashMap<>() : params;
    }
}
