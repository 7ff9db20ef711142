package kd.fi.psa.common.base.management.enums;

/**
 * 任务管理服务的操作类型
 */
public enum TaskOptTypeEnum {
    /**
     * 查询任务
     */
    QUERY
}
