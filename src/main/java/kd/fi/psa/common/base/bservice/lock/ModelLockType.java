/*
 * Purposes a model lock can be held for; ModelDLock stores one per locked model.
 */
package kd.fi.psa.common.base.bservice.lock;

/**
 * 分析模型锁的用途
 */
public enum ModelLockType {
    LOCK_SUPPLEMENTARY, LOCK_SYNC_DATA, LOCK_TABLE
}
