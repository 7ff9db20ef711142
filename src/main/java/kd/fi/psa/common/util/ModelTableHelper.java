/*
 * Gives callers a static way to ask whether a model's data table exists by handing the question
 * straight to the model's own isTableCreated; a null model throws NullPointerException.
 */
package kd.fi.psa.common.util;

import kd.fi.psa.common.data.ModelBusinessDynamic;

/**
 * 指标模型数据表的状态
 */
public class ModelTableHelper {

    public static boolean isTableCreated(ModelBusinessDynamic model) {
        return model.isTableCreated();
    }
}
