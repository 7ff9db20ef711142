/*
 * Pairs each common analysis type code, 0 or 1, with a MultiLangEnumBridge that carries its
 * default text, resource key and resource project for display. The enum has no lookup by code.
 */
package kd.fi.psa.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据服务映射的公共分析类型（comnontype）：0 为非公共，其余各对应通用报表的一种取数策略
 */
public enum AnlsCommonTypeEnum {
    NONE("0", new MultiLangEnumBridge("非公共分析", "AnlsCommonTypeEnum_0", "fi-psa-common")),
    CONTRACT("1", new MultiLangEnumBridge("合同明细", "AnlsCommonTypeEnum_1", "fi-psa-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    AnlsCommonTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }
}
