package kd.fi.psa.business.base.bservice;

import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;

/**
 * 业务对象的创建
 */
public class BusinessDynamicFactory {

    public static Dimension createDimension(Object pk) {
        return Dimension.create(pk);
    }

    public static DataSyncModel createDataSyncModel(Object modelId) {
        return new DataSyncModel(modelId);
    }
}
