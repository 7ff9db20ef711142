/*
 * Combo default value. Both constructors fix the type to COMBO through DefaultField, and the
 * selected value sits beside an insertion-ordered map of option values to captions. Nothing checks
 * that the value is a key of the map.
 */
package kd.fi.psa.common.base.designer.field;

import java.util.LinkedHashMap;

import kd.fi.psa.common.base.enums.MultiFuncFieldSelectEnum;

/**
 * 下拉默认值：所选的值与可选项（值到名称，按顺序）
 */
public class DefaultCombo extends DefaultField {
    private String value;
    private LinkedHashMap<String, String> comboEnumMap = new LinkedHashMap<>();

    public DefaultCombo() {
        super(MultiFuncFieldSelectEnum.COMBO);
    }

    public DefaultCombo(String value, LinkedHashMap<String, String> comboEnumMap) {
        this();
        this.value = value;
        this.comboEnumMap = comboEnumMap;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LinkedHashMap<String, String> getComboEnumMap() {
        return comboEnumMap;
    }

    public void setComboEnumMap(LinkedHashMap<String, String> comboEnumMap) {
        this.comboEnumMap = comboEnumMap;
    }
}
