/*
 * Read-only view of an analysis model as data sync needs it. Table and field names are delegated
 * to ModelBusinessDynamic, while the org and period roles are found by scanning the
 * dimension_entry rows for their necessity codes. Each necessity lookup rescans the entry, so
 * results always reflect the current record.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;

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

    /**
     * 模型的设计信息（数据表、视图）
     */
    public ModelBusinessDynamic getModeldesigner() {
        return model;
    }

    public Long getSystemId() {
        // The system primary key is converted to Long through FAFUtils.
        return kd.fi.psa.common.base.common.FAFUtils.toLongPkvalue(model.getSystemPkvalue());
    }

    public String getEntitynumber() {
        return model.getTableNumber();
    }

    public String getEntitynumber_d() {
        return model.getTableNumber_d();
    }

    public boolean isCK() {
        // Compares the model's databasetype with DATABASE_CK; a null type is not CK.
        return DATABASE_CK.equals(getDynamic().getString("databasetype"));
    }

    public ModelDLock getDLock(ModelLockType type) {
        // The lock is keyed by the model primary key, which is cast to Long.
        return new ModelDLock((Long) model.getPkValue(), type);
    }

    /**
     * 模型的维度分录（行有 dimension、necessity_dim）
     */
    public DynamicObjectCollection getDimensionEntry() {
        return getDynamic().getDynamicObjectCollection("dimension_entry");
    }

    /**
     * 模型的度量分录（行有 measure）
     */
    public DynamicObjectCollection getMeasureEntry() {
        return getDynamic().getDynamicObjectCollection("measure_entry");
    }

    /**
     * 维度在模型中的必要性编码；不是必要维度或不在模型中为 null
     */
    private String necessityOf(Object dimensionId) {
        // Primary keys are compared as strings, so Long and String ids for the same dimension
        // match. The first matching row decides, and a blank necessity code is reported as null.
        for (DynamicObject row : getDimensionEntry()) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension != null && String.valueOf(dimension.getPkValue()).equals(String.valueOf(dimensionId))) {
                String necessity = row.getString("necessity_dim");
                return necessity == null || necessity.trim().isEmpty() ? null : necessity;
            }
        }
        return null;
    }

    private DynamicObject necessityDimension(DimensionNecessityEnum necessity) {
        for (DynamicObject row : getDimensionEntry()) {
            // Returns the dimension of the first row carrying the given code, which may itself be
            // null. The result is null when no row has the code.
            if (necessity.getCode().equals(row.getString("necessity_dim"))) {
                return row.getDynamicObject("dimension");
            }
        }
        return null;
    }

    public boolean isOrg(DynamicObject dimension) {
        // A null dimension is never the org dimension; the same holds for isPeriod below.
        return dimension != null && DimensionNecessityEnum.ORG.getCode().equals(necessityOf(dimension.getPkValue()));
    }

    public boolean isPeriod(DynamicObject dimension) {
        return dimension != null && DimensionNecessityEnum.PERIOD.getCode().equals(necessityOf(dimension.getPkValue()));
    }

    /**
     * 是组织、期间或科目等必要维度
     */
    public boolean isNecessity(Object dimensionId) {
        // Any non-blank necessity code counts, whatever role it names.
        return necessityOf(dimensionId) != null;
    }

    /**
     * 期间维度
     */
    public DynamicObject getPeriodField() {
        return necessityDimension(DimensionNecessityEnum.PERIOD);
    }

    /**
     * 期间维度取值的实体（如 bd_period、psa_analysisperiod）
     */
    public String getPeriodEntitynumber() {
        DynamicObject period = getPeriodField();
        // Null when the model has no period dimension; otherwise the base entity of that
        // dimension.
        return period == null ? null : Dimension.create(period.getPkValue()).getBaseEntityNumber();
    }

    /**
     * 各维度的字段（维度编码）
     */
    public List<String> getAllDimensionFields() {
        // Fields follow entry row order, and rows without a dimension are skipped.
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : getDimensionEntry()) {
            if (row.getDynamicObject("dimension") != null) {
                fields.add(row.getDynamicObject("dimension").getString("number"));
            }
        }
        return fields;
    }

    /**
     * 普通度量的字段（度量编码）
     */
    public Collection<String> getOrdinaryMeasure() {
        return model.getOrdinaryMeasureNumbers();
    }
}
