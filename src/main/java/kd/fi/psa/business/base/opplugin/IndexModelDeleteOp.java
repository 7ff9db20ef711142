/*
 * Runs inside the delete operation's transaction: for each model being deleted, it builds an
 * IndexModelBusinessDynamic from the model's primary key and drops that model's objects.
 */
package kd.fi.psa.business.base.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;

/**
 * 指标模型删除操作插件：删除模型的同时删除其已创建的数据表、视图及已同步数据。
 */
public class IndexModelDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject model : e.getDataEntities()) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(model.getPkValue());
            // Models whose table was never created are skipped, so deleting them touches no table.
            if (dynamic.isTableCreated()) {
                dynamic.deleteTable();
            }
        }
    }
}
