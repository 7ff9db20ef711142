/*
 * Immutable holder returned by both processors' createSchema, carrying the number the service
 * returned, which may be null or empty.
 */
package kd.fi.psa.business.base.vector.dto;

/**
 * 创建向量知识库的结果：知识库编号，失败时为空
 */
public class CreateSchemaResult {

    private final String schemaNumber;

    public CreateSchemaResult(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }
}
