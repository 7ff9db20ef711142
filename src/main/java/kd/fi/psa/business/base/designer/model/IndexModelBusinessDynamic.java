/*
 * Wraps an index model record and manages its data table and view metadata. createTable registers
 * a table and a view built from the model's dimensions plus the index columns, then sets the view
 * number and name on the record. Those changes persist only through saveChange, which deleteTable
 * calls after removing both entities. Column and property reads go through the view entity and
 * need the table to exist. The scope methods cross-check selected dimensions against selected
 * indexes so that only compatible choices are offered.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.designer.enums.FieldLang;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;

/**
 * 指标模型（psa_indexmodel）及其数据表（tablenumber）与视图（tablenumberview）。
 * 数据表每行为一个指标在一组维度成员上的值：index_pk、index_valuetype、index_value 与各维度字段。
 * 维度分录 dimensionentry 的第 0、1 行为组织、期间（necessitydim "0"、"1"），指标分录为 indexentry。
 */
public class IndexModelBusinessDynamic {

    public static final String ENTITY = "psa_indexmodel";
    public static final String ENTRY_DIMENSION = "dimensionentry";
    public static final String ENTRY_INDEX = "indexentry";
    private static final String VIEW_SUFFIX = "view";

    private final DynamicObject model;

    private IndexModelBusinessDynamic(DynamicObject model) {
        this.model = model;
    }

    /**
     * Accepts either a loaded record or a primary key; a key with no record throws KDBizException.
     */
    public static IndexModelBusinessDynamic create(Object modelOrPk) {
        if (modelOrPk instanceof DynamicObject) {
            return new IndexModelBusinessDynamic((DynamicObject) modelOrPk);
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelOrPk, ENTITY);
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("指标模型不存在。", "IndexModelBusinessDynamic_0", "fi-psa-business"));
        }
        return new IndexModelBusinessDynamic(model);
    }

    public DynamicObject getDynamic() {
        return model;
    }

    public Long getID() {
        return model.getLong("id");
    }

    public Object getSystemPkvalue() {
        DynamicObject system = model.getDynamicObject("system");
        return system == null ? null : system.getPkValue();
    }

    public String getName() {
        return model.getString("name");
    }

    public String getTableNumber() {
        return model.getString("tablenumber");
    }

    public String getTableNumberView() {
        return model.getString("tablenumberview");
    }

    public void setTableNumber(String number) {
        // The "psa_" prefix is added here, so "rev" becomes "psa_rev".
        model.set("tablenumber", "psa_" + number);
    }

    public void setTableName(String name) {
        model.set("tablename", name);
    }

    public boolean isTableCreated() {
        // A blank number or a number with no registered metadata counts as not created.
        return StringUtils.isNotBlank(getTableNumber()) && MetadataServiceHelper.exists(getTableNumber());
    }

    /**
     * 数据表已创建（同步数据配置与调度取数的校验用此名）
     */
    public boolean exsitTable() {
        return isTableCreated();
    }

    /**
     * 数据表可用：已创建
     */
    public void validToUse() {
        if (!isTableCreated()) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标模型“%s”未创建数据表。", "IndexModelBusinessDynamic_1", "fi-psa-business"), getName()));
        }
    }

    /**
     * 按模型的维度登记数据表与视图两个实体
     */
    public void createTable() {
        // The org and period dimensions are the entry rows with necessity codes "0" and "1".
        if (getOrgField() == null || getPeriodField() == null) {
            throw new KDBizException(ResManager.loadKDString("指标模型须包含组织、期间维度。", "IndexModelBusinessDynamic_2", "fi-psa-business"));
        }
        if (MetadataServiceHelper.exists(getTableNumber())) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据表“%s”已存在，请修改编号。", "IndexModelBusinessDynamic_3", "fi-psa-business"), getTableNumber()));
        }
        // Ordered JSON keeps the dimension columns first, then index_pk, index_valuetype and
        // index_value.
        JSONObject fields = new JSONObject(true);
        for (Dimension dimension : getDimensions()) {
            fields.put(dimension.getNumber(), ModelBusinessDynamic.fieldKind(dimension));
        }
        fields.put(FieldLang.index_pk.name(), "basedata:psa_fasindex");
        // The combo descriptor lists code=description pairs, each followed by a comma, so two
        // values give "combo:a=X,b=Y,".
        StringBuilder valueTypes = new StringBuilder("combo:");
        for (FAFComparisonEnum type : FAFComparisonEnum.values()) {
            valueTypes.append(type.getCode()).append('=').append(type.getDescription()).append(',');
        }
        fields.put(FieldLang.index_valuetype.name(), valueTypes.toString());
        fields.put(FieldLang.index_value.name(), "decimal:4");
        String tableName = model.getString("tablename");
        // The view name is the table name plus a localized suffix.
        String viewName = tableName + ResManager.loadKDString("视图", "IndexModelBusinessDynamic_4", "fi-psa-business");
        JSONObject view = design(getTableNumber() + VIEW_SUFFIX, viewName, fields);
        view.put("viewOf", getTableNumber());
        // The table is saved first, then the view that names it in viewOf. Both use the same field
        // layout.
        MetadataServiceHelper.save(design(getTableNumber(), tableName, fields).toJSONString());
        MetadataServiceHelper.save(view.toJSONString());
        // The record is changed only in memory; saveChange must follow to persist the view number
        // and name.
        model.set("tablenumberview", getTableNumber() + VIEW_SUFFIX);
        model.set("tablenameview", viewName);
    }

    private static JSONObject design(String id, String caption, JSONObject fields) {
        // Every design is a bill with the given fields and save, delete and refresh operations,
        // each mapped to itself.
        JSONObject design = new JSONObject(true);
        design.put("id", id);
        design.put("kind", "bill");
        design.put("caption", caption);
        design.put("fields", fields);
        JSONObject operations = new JSONObject(true);
        for (String op : new String[]{"save", "delete", "refresh"}) {
            operations.put(op, op);
        }
        design.put("operations", operations);
        return design;
    }

    /**
     * 保存数据表的编号、名称到模型
     */
    public void saveChange() {
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /**
     * 删除数据表与视图，模型不再有数据表
     */
    public void deleteTable() {
        // The view is deleted before the table. The record's four table fields are then cleared
        // and saved at once.
        MetadataServiceHelper.delete(getTableNumberView());
        MetadataServiceHelper.delete(getTableNumber());
        model.set("tablenumber", null);
        model.set("tablename", null);
        model.set("tablenumberview", null);
        model.set("tablenameview", null);
        saveChange();
    }

    /**
     * 正在同步数据（模型已加锁）时不可删除；未创建数据表时提示
     */
    public boolean cancelDeleteTable() {
        // Throws when no table exists. Otherwise returns true while the model is locked, which
        // tells the caller to cancel the delete.
        if (!isTableCreated()) {
            throw new KDBizException(ResManager.loadKDString("数据表未创建。", "IndexModelBusinessDynamic_5", "fi-psa-business"));
        }
        return ModelDLock.isLocked(getID());
    }

    public boolean exsitData() {
        // True when the table exists and holds at least one row.
        return isTableCreated() && QueryServiceHelper.exists(getTableNumber(), new QFilter[0]);
    }

    private List<Object> entryPks(String entry, String field) {
        // Collects primary keys of non-null base data in entry row order.
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : model.getDynamicObjectCollection(entry)) {
            DynamicObject value = row.getDynamicObject(field);
            if (value != null) {
                pks.add(value.getPkValue());
            }
        }
        return pks;
    }

    public List<Object> getDimensionPkIds() {
        return entryPks(ENTRY_DIMENSION, "dimension");
    }

    /**
     * 指标分录的行（index 为指标）
     */
    public kd.bos.dataentity.entity.DynamicObjectCollection getIndexEntry() {
        return model.getDynamicObjectCollection(ENTRY_INDEX);
    }

    public List<Object> getIndexPkIds() {
        return entryPks(ENTRY_INDEX, "index");
    }

    /**
     * 可选指标：分析体系的指标中，维度包含模型全部已选维度的
     */
    public Set<Object> getIndexScopePkIds() {
        // An index qualifies when its dimension set contains every model dimension, with keys
        // compared as Long. With no model dimensions, every index of the system qualifies.
        Set<Object> scope = new LinkedHashSet<>();
        List<Object> dimensionPks = getDimensionPkIds();
        for (DynamicObject index : QueryServiceHelper.query("psa_fasindex", "id", new QFilter("system", "=", getSystemPkvalue()).toArray())) {
            Set<Long> indexDimensions = BusinessDynamicFactory.createIndex(index.get("id")).getDimensionPks();
            if (dimensionPks.stream().allMatch(pk -> indexDimensions.contains(Long.valueOf(String.valueOf(pk))))) {
                scope.add(index.get("id"));
            }
        }
        return scope;
    }

    /**
     * 可选维度：分析体系的维度中，已选指标都有的
     */
    public Set<Object> getDimensionScopePkIds() {
        // Starts from all dimensions of the system and removes any that a selected index lacks.
        // With no selected index, every system dimension stays.
        Set<Object> scope = new LinkedHashSet<>();
        for (DynamicObject dimension : QueryServiceHelper.query("psa_dimension", "id", new QFilter("system", "=", getSystemPkvalue()).toArray())) {
            scope.add(dimension.get("id"));
        }
        for (Object indexPk : getIndexPkIds()) {
            Set<Long> indexDimensions = BusinessDynamicFactory.createIndex(indexPk).getDimensionPks();
            scope.removeIf(pk -> !indexDimensions.contains(Long.valueOf(String.valueOf(pk))));
        }
        return scope;
    }

    /**
     * Keeps pks absent from present, compared as strings and in input order. Repeats in the input
     * are dropped as well, so present [1] and pks [2, 1, 2] give [2].
     */
    private static List<Object> notIn(Object[] pks, List<Object> present) {
        Set<String> had = new LinkedHashSet<>();
        present.forEach(pk -> had.add(String.valueOf(pk)));
        List<Object> add = new ArrayList<>();
        for (Object pk : pks) {
            if (had.add(String.valueOf(pk))) {
                add.add(pk);
            }
        }
        return add;
    }

    /**
     * 选中的维度中尚未在分录里的
     */
    public List<Object> addDimensionToEntry(Object[] pks) {
        return notIn(pks, getDimensionPkIds());
    }

    public List<Object> addIndexToEntry(Object[] pks) {
        return notIn(pks, getIndexPkIds());
    }

    private Dimension necessityDimension(String necessity) {
        for (DynamicObject row : model.getDynamicObjectCollection(ENTRY_DIMENSION)) {
            // The first row with the code and a non-null dimension wins.
            if (necessity.equals(row.getString("necessitydim")) && row.getDynamicObject("dimension") != null) {
                return Dimension.create(row.getDynamicObject("dimension").getPkValue());
            }
        }
        return null;
    }

    public Dimension getOrgField() {
        return necessityDimension("0");
    }

    public Dimension getPeriodField() {
        return necessityDimension("1");
    }

    /**
     * 期间的取值过滤：按期间维度的期间类型；无则为 null
     */
    public QFilter getPeriodTypeFilter() {
        Dimension period = getPeriodField();
        // The period dimension's member filter serves as the period type filter.
        return period == null ? null : period.getOriginQFilter(true);
    }

    public List<Dimension> getDimensions() {
        List<Dimension> dimensions = new ArrayList<>();
        // A Dimension is created for each entry row's dimension on every call.
        for (Object pk : getDimensionPkIds()) {
            dimensions.add(Dimension.create(pk));
        }
        return dimensions;
    }

    public Dimension getDimension(String number) {
        for (Dimension dimension : getDimensions()) {
            // Returns the first dimension whose number is equal; null when none matches.
            if (dimension.getNumber().equals(number)) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * 数据表的维度列，基础资料维度带其选定显示的字段（fieldnumber，逗号分隔）
     */
    public List<ColumnProp> getAllColumn() {
        List<ColumnProp> columns = new ArrayList<>();
        for (DynamicObject row : model.getDynamicObjectCollection(ENTRY_DIMENSION)) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            String key = dimension.getString("number");
            List<RefProp> refProps = new ArrayList<>();
            // getProperty reads the view metadata, so building columns throws when the table is
            // not created.
            if (getProperty(key) instanceof RefProp) {
                // A null fieldnumber is treated as empty, and "name, number" gives reference
                // fields name and number.
                for (String field : StringUtils.split(StringUtils.defaultString(row.getString("fieldnumber")), ',')) {
                    RefProp refProp = new RefProp();
                    refProp.setName(field.trim());
                    refProps.add(refProp);
                }
            }
            columns.add(new IndexModelDimensionProp(key, refProps));
        }
        return columns;
    }

    public MainEntityType getMainEntityType() {
        // Metadata comes from the view entity, after checking that the data table exists.
        validToUse();
        return MetadataServiceHelper.getDataEntityType(getTableNumberView());
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String key) {
        return getMainEntityType().getProperty(key);
    }
}
