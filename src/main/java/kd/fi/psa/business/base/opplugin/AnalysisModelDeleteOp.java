/*
 * At the start of the delete transaction, builds the model's business view from each deleted
 * entity's primary key and drops its physical tables, only when they were created; models without
 * tables are deleted with no extra work.
 */
package kd.fi.psa.business.base.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

/**
 * 分析模型删除操作插件：删除模型的同时删除其已创建的数据表（汇总表、明细表、视图）及已同步数据。
 */
public class AnalysisModelDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject model : e.getDataEntities()) {
            ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(model.getPkValue());
            if (dynamic.isTableCreated()) {
                dynamic.deleteTable();
            }
        }
    }
}
