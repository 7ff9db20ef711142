/*
 * Five preset derived-index kinds, each with a string code, a Chinese default name localized
 * through ResManager, and a flag that splits actual-value kinds from percentage kinds. Lookups go
 * by code through getAgentIndexEnum, and both type tests build on it.
 */
package kd.fi.psa.common.base.enums;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * AI语义指标的预置衍生指标类型：实际值类（本期值、上期值、上年同期值）与百分比类（环比、同比）
 */
public enum AgentIndexEnum {
    CURRENT("0", "本期值", false),
    PREVIOUS("1", "上期值", false),
    LAST_YEAR("2", "上年同期值", false),
    CHAIN_RATIO("3", "环比", true),
    YEAR_ON_YEAR("4", "同比", true);

    private final String code;
    private final String name;
    private final boolean percent;

    AgentIndexEnum(String code, String name, boolean percent) {
        this.code = code;
        this.name = name;
        this.percent = percent;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The resource key is built from the code, e.g. CHAIN_RATIO loads "AgentIndexEnum_3", with
        // the stored name as default text.
        return ResManager.loadKDString(name, "AgentIndexEnum_" + code, "fi-psa-common");
    }

    /**
     * 全部预置类型（新的可变集合）
     */
    public static Set<String> getDefaultDeriveIndexTypes() {
        // Declaration order is kept, so the set iterates "0", "1", "2", "3", "4".
        Set<String> types = new LinkedHashSet<>();
        for (AgentIndexEnum e : values()) {
            types.add(e.code);
        }
        return types;
    }

    public static AgentIndexEnum getAgentIndexEnum(String code) {
        for (AgentIndexEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * An unknown or null code is neither kind: both this test and isPercentValueType return false.
     */
    public static boolean isActualValueType(String code) {
        AgentIndexEnum e = getAgentIndexEnum(code);
        return e != null && !e.percent;
    }

    public static boolean isPercentValueType(String code) {
        AgentIndexEnum e = getAgentIndexEnum(code);
        return e != null && e.percent;
    }
}
