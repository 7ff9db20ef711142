/*
 * Mutable options read by EntityTreeUtil.getEntityFieldNodes. create returns an instance with no
 * entity type, entry reading off and no expression type. The entity type must be set before a tree
 * is built, and only ExpressionType.Condition adds number and name child nodes under basedata
 * fields.
 */
package kd.fi.psa.common.base.util;

import kd.bos.entity.MainEntityType;

/**
 * 构造实体字段树的选项：实体、是否含分录字段、表达式类型
 */
public class EntityFieldTreeOption {
    private MainEntityType entityType;
    private boolean readEntryEntity;
    private ExpressionType exprType;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }
}
