/*
 * Static constructors that turn ids or loaded records into the objects data sync works with.
 * createDataSyncSchema wraps a psa_syncdataschema record in an EntitySyncSchema and builds its
 * DataSyncModel from the pk of the analysismodel reference. createDataSource first loads the
 * psa_datasourceconfig record by id and then wraps it in a DataSource.
 */
package kd.fi.psa.business.base.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.EntitySyncSchema;

/**
 * 数据同步所用业务对象的创建
 */
public class BusinessDynamicObjectFactory {

    public static DataSyncModel createDataSyncModel(Object modelId) {
        return new DataSyncModel(modelId);
    }

    /**
     * 按方案当前的数据（模型、数据源、两个分录）建方案
     */
    public static DataSyncSchema<? extends DataSource> createDataSyncSchema(DynamicObject schema) {
        DynamicObject model = schema.getDynamicObject("analysismodel");
        // A schema with no analysismodel reference gets a null model instead of throwing, so code
        // reading the model from the result must allow for null.
        return new EntitySyncSchema(schema, model == null ? null : createDataSyncModel(model.getPkValue()), null);
    }

    public static DataSource createDataSource(Object dataSourceId) {
        return new DataSource(BusinessDataServiceHelper.loadSingle(dataSourceId, "psa_datasourceconfig"));
    }

    public static DataSyncDimension createDataSyncDimension(Object dimensionId) {
        return new DataSyncDimension(dimensionId, null);
    }
}
