/*
 * System variables standing for the current organization, current period or previous period,
 * offered as combo items keyed by code. getCaption and getName return the same plain name, which
 * is not localized.
 */
package kd.fi.psa.common.base.fas.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

/**
 * 系统变量：取数时按当前用户与日期匹配的维度值
 */
public enum FAFSystemVariableEnum {
    CURRENT_ORG("currentorg", "当前组织"),
    CURRENT_PERIOD("currentperiod", "当前期间"),
    PREVIOUS_PERIOD("previousperiod", "上一期间");

    private final String code;
    private final String name;

    FAFSystemVariableEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * 显示名称
     */
    public String getCaption() {
        return name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null or unknown code returns null.
     */
    public static FAFSystemVariableEnum getEnum(String code) {
        for (FAFSystemVariableEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Builds one item per constant in declaration order, with null in the first slot, the code as
     * value and the name wrapped as the caption.
     */
    public static List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        for (FAFSystemVariableEnum e : values()) {
            items.add(new ValueMapItem(null, e.code, new LocaleString(e.name)));
        }
        return items;
    }
}
