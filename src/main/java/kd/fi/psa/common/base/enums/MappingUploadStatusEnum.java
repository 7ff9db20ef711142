/*
 * Plain constants with no codes; MappingDataUploadDTO only stores one through setStatus.
 */
package kd.fi.psa.common.base.enums;

/**
 * 映射关系导入结果：全部成功、全部失败、部分成功
 */
public enum MappingUploadStatusEnum {
    SUCCESS, FAIL, PARTIAL_SUCCESS
}
