package kd.fi.psa.business.base.bservice;

import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;

/**
 * 业务对象的创建
 */
public class BusinessDynamicFactory {

    public static DataSyncModel createDataSyncModel(Object modelId) {
        return new DataSyncModel(modelId);
    }
}
