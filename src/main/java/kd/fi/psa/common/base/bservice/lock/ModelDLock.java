/*
 * In-process lock per analysis model, kept in a static concurrent map. lock claims the model id
 * atomically or throws a business exception. unlock releases it only if the same type holds it,
 * and isLocked reports whether any type does. A lock that is never unlocked stays until the JVM
 * ends.
 */
package kd.fi.psa.common.base.bservice.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 分析模型锁：同一模型同时只允许一项写数据的任务
 */
public class ModelDLock {

    private static final Map<Long, ModelLockType> LOCKS = new ConcurrentHashMap<>();

    private final Long modelId;
    private final ModelLockType type;

    public ModelDLock(Long modelId, ModelLockType type) {
        this.modelId = modelId;
        this.type = type;
    }

    public void lock() {
        // putIfAbsent returns the holder's type when the id is taken, so a second lock on the same
        // model fails whatever its type. A null model id makes the map throw NullPointerException.
        if (LOCKS.putIfAbsent(modelId, type) != null) {
            throw new KDBizException(ResManager.loadKDString("分析模型正在执行其他数据任务，请稍后再试。", "ModelDLock_0", "fi-psa-common"));
        }
    }

    public void unlock() {
        // The two-argument remove leaves the entry when a different type holds it, so unlocking
        // with another type does not free the model.
        LOCKS.remove(modelId, type);
    }

    public static boolean isLocked(Long modelId) {
        return LOCKS.containsKey(modelId);
    }
}
