package kd.fi.psa.business.base.datasync.exec.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;

/**
 * 同步数据所用的分析模型：数据表与组织、期间、科目字段
 */
public class DataSyncModel {

    /**
     * 列式库（ClickHouse）模型的 databasetype
     */
    public static final String DATABASE_CK = "1";

    private final ModelBusinessDynamic model;

    public DataSyncModel(Object modelId) {
        this.model = ModelBusinessDynamic.create(modelId);
    }

    public DynamicObject getDynamic() {
        return model.getDynamic();
    }

    public String getNumber() {
        return model.getNumber();
    }

    public String getOrgNumber() {
        return model.getOrgNumber();
    }

    public String getPeriodNumber() {
        return model.getPeriodNumber();
    }

    public String getAccountFieldNumber() {
        return model.getAccountNumber();
    }

    public String getEntitynumber() {
        return model.getTableNumber();
    }

    public String getEntitynumber_d() {
        return model.getTableNumber_d();
    }

    public boolean isCK() {
        return DATABASE_CK.equals(getDynamic().getString("databasetype"));
    }

    public ModelDLock getDLock(ModelLockType type) {
        return new ModelDLock((Long) model.getPkValue(), type);
    }
}
