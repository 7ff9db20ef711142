/*
 * Carries one budget column: a dimension's id, code, name, type code, value source, detail-entry
 * field, assistant category and enum values, or the budget target column. AgentIndexBudgetHelper
 * fills it through the full constructor, and the import validation reads the code and the name.
 */
package kd.fi.psa.business.base.budget.dto;

import java.util.Map;

/**
 * AI语义指标预算的一个维度：维度本身、取值方式，以及它在预算明细分录中的字段
 */
public class AgentIndexBudgetDTO {

    /**
     * Primary key of the dimension; 0 for the budget target column.
     */
    private Long pkId;
    /**
     * 维度编码，也是明细JSON的键
     */
    private String number;
    /**
     * Display name, shown in import error messages.
     */
    private String name;
    /**
     * 维度类型编码（FAFDimensionTypeEnum）
     */
    private String type;
    /**
     * 基础资料维度取值的实体
     */
    private String baseDataSourceNumber;
    /**
     * 预算明细分录中的字段标识
     */
    private String fieldNumber;
    /**
     * 辅助资料维度的辅助资料类别
     */
    private Long assistantDataTypeId;
    /**
     * 枚举维度的枚举值 -> 枚举名称
     */
    private Map<String, String> enumMap;

    public AgentIndexBudgetDTO() {
    }

    /**
     * fieldNumber is dim_ plus the id for dimensions and btarget for the target column; the enum
     * map is stored as the same reference the caller passed.
     */
    public AgentIndexBudgetDTO(Long pkId, String number, String name, String type, String baseDataSourceNumber,
                               String fieldNumber, Long assistantDataTypeId, Map<String, String> enumMap) {
        this.pkId = pkId;
        this.number = number;
        this.name = name;
        this.type = type;
        this.baseDataSourceNumber = baseDataSourceNumber;
        this.fieldNumber = fieldNumber;
        this.assistantDataTypeId = assistantDataTypeId;
        this.enumMap = enumMap;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBaseDataSourceNumber() {
        return baseDataSourceNumber;
    }

    public void setBaseDataSourceNumber(String baseDataSourceNumber) {
        this.baseDataSourceNumber = baseDataSourceNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Long getAssistantDataTypeId() {
        return assistantDataTypeId;
    }

    public void setAssistantDataTypeId(Long assistantDataTypeId) {
        this.assistantDataTypeId = assistantDataTypeId;
    }

    public Map<String, String> getEnumMap() {
        return enumMap;
    }

    public void setEnumMap(Map<String, String> enumMap) {
        this.enumMap = enumMap;
    }
}
