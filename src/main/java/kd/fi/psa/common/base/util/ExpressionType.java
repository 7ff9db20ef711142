/*
 * Only Condition exists; EntityTreeUtil checks it to add basedata number and name nodes.
 */
package kd.fi.psa.common.base.util;

/**
 * 字段树所用于的表达式：条件
 */
public enum ExpressionType {
    Condition
}
