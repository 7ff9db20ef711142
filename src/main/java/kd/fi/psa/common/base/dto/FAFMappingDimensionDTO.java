/*
 * Immutable description of one dimension taking part in a mapping relationship, built in one
 * constructor call and read through getters. MappingDataUploadDTO uses getName in its error
 * messages. It uses getFieldNumber to tell source columns from target columns, so the field-number
 * prefix decides how each column of an imported row is validated.
 */
package kd.fi.psa.common.base.dto;

import java.util.Map;

/**
 * 映射关系中的一个维度：维度本身、取值方式，以及它在映射值分录中的字段
 */
public class FAFMappingDimensionDTO {

    private final Long pkId;
    private final String number;
    private final String name;
    /**
     * 维度类型编码（DimensionTypeEnum）
     */
    private final String type;
    /**
     * 基础资料、辅助资料维度取值的实体
     */
    private final String baseDataSourceNumber;
    /**
     * 映射值分录中的字段标识，源维度以 source 开头，目标维度以 target 开头
     */
    private final String fieldNumber;
    /**
     * 辅助资料维度的辅助资料类别
     */
    private final Long assistantDataTypeId;
    /**
     * 枚举维度的枚举值 -> 枚举名称
     */
    private final Map<String, String> enumMap;

    /**
     * All eight values are stored as given, without checks, so a null stays null; enumMap is kept
     * by reference, not copied.
     */
    public FAFMappingDimensionDTO(Long pkId, String number, String name, String type, String baseDataSourceNumber,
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

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBaseDataSourceNumber() {
        return baseDataSourceNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public Long getAssistantDataTypeId() {
        return assistantDataTypeId;
    }

    public Map<String, String> getEnumMap() {
        return enumMap;
    }
}
