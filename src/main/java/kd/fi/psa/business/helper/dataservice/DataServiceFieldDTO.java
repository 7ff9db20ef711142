/*
 * Serializable, immutable record of one chosen field: its display name, field code and data type,
 * each set once in the constructor.
 */
package kd.fi.psa.business.helper.dataservice;

import java.io.Serializable;

/**
 * 字段选择的结果：显示名称、字段编码、数据类型
 */
public class DataServiceFieldDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final String fieldNumber;
    /**
     * Kept as the plain string given, with no check against any enum.
     */
    private final String fieldType;

    public DataServiceFieldDTO(String fieldName, String fieldNumber, String fieldType) {
        this.fieldName = fieldName;
        this.fieldNumber = fieldNumber;
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getFieldType() {
        return fieldType;
    }
}
