/*
 * Wraps one analysis model record and derives everything from its dimension_entry and
 * measure_entry rows: the dimension and measure lists, the org/period/account dimensions picked by
 * necessity code, and the column layout of its data tables. createTable turns that layout into
 * three entity designs (summary, detail, view) as JSON and registers them through
 * MetadataServiceHelper. deleteTable removes them and clears the table fields. Setters and
 * createTable change only the in-memory record, so the expected order is
 * setTableNumber/setTableName, createTable, then saveChange. The IndexSourceModel methods expose
 * the same dimension and measure lists to index code.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.bservice.system.Measure;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.designer.enums.DataBaseType;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.MeasureTypeEnum;

/**
 * 分析模型（psa_analysismodel）及其数据表：汇总表（tablenumber）、明细表（tablenumber_d）与视图（tablenumberview）。
 * 每张表登记为一个实体，字段为模型的维度与度量，明细表另有导入批次等后台字段。
 */
public class ModelBusinessDynamic implements IndexSourceModel {

    /**
     * Entity key used by create to load a model from a primary key.
     */
    public static final String ENTITY = "psa_analysismodel";
    private static final String DETAIL_SUFFIX = "_d";
    private static final String VIEW_SUFFIX = "view";

    /**
     * The single record every getter reads and every setter writes; nothing here persists it
     * except saveChange and deleteTable.
     */
    private final DynamicObject model;

    private ModelBusinessDynamic(DynamicObject model) {
        this.model = model;
    }

    /**
     * A DynamicObject argument is wrapped as is without reloading; any other value is treated as a
     * primary key and loaded, and a missing record raises a business exception.
     */
    public static ModelBusinessDynamic create(Object modelOrPk) {
        if (modelOrPk instanceof DynamicObject) {
            return new ModelBusinessDynamic((DynamicObject) modelOrPk);
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelOrPk, ENTITY);
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型不存在。", "ModelBusinessDynamic_0", "fi-psa-business"));
        }
        return new ModelBusinessDynamic(model);
    }

    public DynamicObject getDynamic() {
        return model;
    }

    public Object getPkValue() {
        return model.getPkValue();
    }

    /**
     * Returns null when the model has no analysis_system set.
     */
    public Object getSystemPkvalue() {
        DynamicObject system = model.getDynamicObject("analysis_system");
        return system == null ? null : system.getPkValue();
    }

    public String getNumber() {
        return model.getString("number");
    }

    public String getName() {
        return model.getString("name");
    }

    public String getTableNumber() {
        return model.getString("tablenumber");
    }

    /**
     * Derived from the stored table number, e.g. "psa_sales" gives "psa_sales_d"; a blank table
     * number gives "" rather than "_d".
     */
    public String getTableNumber_d() {
        return StringUtils.isBlank(getTableNumber()) ? "" : getTableNumber() + DETAIL_SUFFIX;
    }

    /**
     * E.g. "psa_sales" gives "psa_salesview"; blank gives "".
     */
    public String getTableNumberView() {
        return StringUtils.isBlank(getTableNumber()) ? "" : getTableNumber() + VIEW_SUFFIX;
    }

    /**
     * Appends the localized "view" word to tablename; a blank name yields "" instead of the bare
     * suffix.
     */
    public String getTableNameView() {
        String name = model.getString("tablename");
        return StringUtils.isBlank(name) ? "" : name + ResManager.loadKDString("视图", "ModelBusinessDynamic_1", "fi-psa-business");
    }

    public DataBaseType getDataBaseType() {
        return DataBaseType.getByCode(model.getString("databasetype"));
    }

    /**
     * Always prefixes "psa_", so setTableNumber("sales") stores "psa_sales"; the change is in
     * memory only.
     */
    public void setTableNumber(String number) {
        model.set("tablenumber", "psa_" + number);
    }

    public void setTableName(String name) {
        model.set("tablename", name);
    }

    /**
     * The blank check short-circuits, so the metadata lookup is never made with an empty number.
     */
    public boolean isTableCreated() {
        return StringUtils.isNotBlank(getTableNumber()) && MetadataServiceHelper.exists(getTableNumber());
    }

    /**
     * 数据表可用：已创建
     */
    public void validToUse() {
        // The message includes the model name so the user can tell which model blocks the
        // operation.
        if (!isTableCreated()) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”未创建数据表。", "ModelBusinessDynamic_2", "fi-psa-business"), getName()));
        }
    }

    /**
     * 按模型的维度、度量登记汇总表、明细表与视图三个实体
     */
    public void createTable() {
        // Both the org and the period dimension must be flagged through necessity_dim in
        // dimension_entry; either missing stops creation before any metadata is touched.
        if (StringUtils.isBlank(getOrgNumber()) || StringUtils.isBlank(getPeriodNumber())) {
            throw new KDBizException(ResManager.loadKDString("分析模型须包含组织、期间维度。", "ModelBusinessDynamic_3", "fi-psa-business"));
        }
        // Only the summary number is checked; the detail and view numbers are derived from it.
        if (MetadataServiceHelper.exists(getTableNumber())) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据表“%s”已存在，请修改编号。", "ModelBusinessDynamic_4", "fi-psa-business"), getTableNumber()));
        }
        String name = model.getString("tablename");
        // columns() is called twice so each table gets its own field object; sharing one would
        // leak the detail-only fields below into the summary and view.
        JSONObject fields = columns();
        fields.put("collectstatus", "long");
        JSONObject detailFields = columns();
        detailFields.put("collectstatus", "long");
        // Detail-only back-office fields for import batches, data status, the link to a summary
        // row, execution log and source document.
        detailFields.put("importbatch", "text");
        detailFields.put("datastatus", "combo:1=源数据,2=补录数据");
        detailFields.put("summaryid", "long");
        detailFields.put("subexeclogid", "long");
        detailFields.put("sourceformid", "text");
        detailFields.put("sourcebillid", "long");
        detailFields.put("createtime", "datetime");

        String listPlugin = "kd.fi.psa.formplugin.designer.bind.AnalysisModelMetadataListPlugin";
        // The summary and the view are built from the same fields object, so both expose the same
        // columns; viewOf ties the view to the summary number.
        JSONObject summary = design(getTableNumber(), name, fields);
        summary.put("listPlugins", new String[]{listPlugin});
        JSONObject view = design(getTableNumberView(), getTableNameView(), fields);
        view.put("listPlugins", new String[]{listPlugin});
        view.put("viewOf", getTableNumber());
        // The detail caption is the table name plus the localized "detail" word, and the detail
        // gets its own form, list and import plugins.
        JSONObject detail = design(getTableNumber_d(), name + ResManager.loadKDString("明细", "ModelBusinessDynamic_5", "fi-psa-business"), detailFields);
        detail.put("plugins", new String[]{"kd.fi.psa.formplugin.designer.bind.SupplementaryImportDataPlugin"});
        detail.put("listPlugins", new String[]{"kd.fi.psa.formplugin.designer.bind.SupplementaryListPlugin"});
        detail.put("importPlugin", "kd.fi.psa.formplugin.designer.bind.SupplementaryOpBatchImportPlugin");
        // Adds a viewdata toolbar control to the detail table only.
        JSONObject toolbarItems = new JSONObject();
        toolbarItems.put("viewdata", "Control");
        detail.put("controls", toolbarItems);
        // Saved in the order summary, detail, view; a failing save throws and stops the remaining
        // saves.
        for (JSONObject table : new JSONObject[]{summary, detail, view}) {
            MetadataServiceHelper.save(table.toJSONString());
        }
        // The view number and name are stored on the model in memory; saveChange is needed to
        // persist them.
        model.set("tablenumberview", getTableNumberView());
        model.set("tablenameview", getTableNameView());
    }

    /**
     * Every table design is a "bill" whose operations map save, delete, new, modify and refresh to
     * themselves and viewdata, exportlistbyselectfields, linkquerydetails and importdata to
     * "donothing"; the ordered JSONObject keeps insertion order.
     */
    private static JSONObject design(String id, String caption, JSONObject fields) {
        JSONObject design = new JSONObject(true);
        design.put("id", id);
        design.put("kind", "bill");
        design.put("caption", caption);
        design.put("fields", fields);
        JSONObject operations = new JSONObject(true);
        for (String op : new String[]{"save", "delete", "new", "modify", "refresh"}) {
            operations.put(op, op);
        }
        for (String op : new String[]{"viewdata", "exportlistbyselectfields", "linkquerydetails", "importdata"}) {
            operations.put(op, "donothing");
        }
        design.put("operations", operations);
        return design;
    }

    /**
     * 维度字段按维度类型取其值的来源；度量为数值字段
     */
    private JSONObject columns() {
        // Dimension columns come first, then measures, in entry order; a measure whose number
        // equals a dimension number overwrites that column with "decimal".
        JSONObject fields = new JSONObject(true);
        for (Dimension dimension : getDimensions()) {
            fields.put(dimension.getNumber(), fieldKind(dimension));
        }
        for (Measure measure : getMeasures()) {
            fields.put(measure.getNumber(), "decimal");
        }
        return fields;
    }

    /**
     * 维度字段按维度类型取其值的来源（日期、文本、枚举下拉或基础资料）
     */
    static String fieldKind(Dimension dimension) {
        // Dates map to "date" and OTHER to "text"; every remaining type falls through to a
        // basedata field on the dimension's base entity, e.g. base entity "bd_x" gives
        // "basedata:bd_x".
        FAFDimensionTypeEnum type = dimension.getDimensiontype();
        if (FAFDimensionTypeEnum.DATE == type) {
            return "date";
        }
        if (FAFDimensionTypeEnum.OTHER == type) {
            return "text";
        }
        if (FAFDimensionTypeEnum.DENUMS == type) {
            // Each combo item is written as value=localized name followed by a comma, e.g. items
            // 1/A and 2/B give "combo:1=A,2=B,".
            StringBuilder items = new StringBuilder("combo:");
            dimension.getComboItems().forEach(i -> items.append(i.getValue()).append('=').append(i.getName().getLocaleValue()).append(','));
            return items.toString();
        }
        return "basedata:" + dimension.getBaseEntityNumber();
    }

    /**
     * 保存数据表的编号、名称到模型
     */
    public void saveChange() {
        // Persists the whole model record, including table numbers set by setTableNumber or
        // createTable.
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /**
     * 删除三个数据表实体，模型不再有数据表
     */
    public void deleteTable() {
        // Deletes in reverse of creation order: the view before the detail and the summary that
        // the view refers to.
        for (String table : new String[]{getTableNumberView(), getTableNumber_d(), getTableNumber()}) {
            MetadataServiceHelper.delete(table);
        }
        // All four table fields are cleared and saved, so isTableCreated reports false afterwards.
        model.set("tablenumber", null);
        model.set("tablename", null);
        model.set("tablenumberview", null);
        model.set("tablenameview", null);
        saveChange();
    }

    /**
     * 数据表正被写入（模型已加锁）时不可删除；未创建数据表时提示
     */
    public boolean cancelDeleteTable() {
        // Throws when no table exists; otherwise returns the model lock state, where true means a
        // write holds the lock and the delete should be cancelled.
        if (!isTableCreated()) {
            throw new KDBizException(ResManager.loadKDString("数据表未创建。", "ModelBusinessDynamic_6", "fi-psa-business"));
        }
        // Assumes the primary key is a Long; another key type would fail the cast.
        return ModelDLock.isLocked((Long) getPkValue());
    }

    public boolean exsitData() {
        // Uses no filter, so any row counts; the detail table is queried only when the summary
        // table is empty.
        return isTableCreated() && (QueryServiceHelper.exists(getTableNumber(), new QFilter[0])
            || QueryServiceHelper.exists(getTableNumber_d(), new QFilter[0]));
    }

    public boolean anyDbExsitData() {
        // Delegates to exsitData, so only the two tables of this model are checked.
        return exsitData();
    }

    /**
     * Returns the dimension of the first entry whose necessity code matches, or null when no entry
     * matches.
     */
    private DynamicObject necessityDimension(DimensionNecessityEnum necessity) {
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            if (necessity.getCode().equals(row.getString("necessity_dim"))) {
                return row.getDynamicObject("dimension");
            }
        }
        return null;
    }

    /**
     * Null when the necessity dimension is absent, which createTable treats as missing.
     */
    private String necessityNumber(DimensionNecessityEnum necessity) {
        DynamicObject dimension = necessityDimension(necessity);
        return dimension == null ? null : dimension.getString("number");
    }

    public String getOrgNumber() {
        return necessityNumber(DimensionNecessityEnum.ORG);
    }

    public String getPeriodNumber() {
        return necessityNumber(DimensionNecessityEnum.PERIOD);
    }

    public String getAccountNumber() {
        return necessityNumber(DimensionNecessityEnum.ACCOUNT);
    }

    /**
     * 期间维度按模型的期间类型过滤
     */
    public QFilter getPeriodTypeFilter() {
        // Null when the model has no period type, so callers must accept a null filter.
        DynamicObject periodType = model.getDynamicObject("periodtype");
        return periodType == null ? null : new QFilter("periodtype", "=", periodType.getPkValue());
    }

    /**
     * 当前期间，或最近的过去期间
     */
    public Object getNowPrePeriodId() {
        // Resolves the period dimension's base entity through Dimension.create and passes it to
        // the helper with the period type filter, which may be null.
        DynamicObject period = necessityDimension(DimensionNecessityEnum.PERIOD);
        if (period == null) {
            return null;
        }
        return ModelBusinessServiceHelper.getNowPrePeriodId(Dimension.create(period.getPkValue()).getBaseEntityNumber(), getPeriodTypeFilter());
    }

    /**
     * 维度字段（"编码"或"编码.属性"）的取值过滤
     */
    @Override
    public QFilter getDimensionQFilter(String fieldName) {
        // Only the part before the first dot is matched, e.g. "org.number" looks up dimension
        // "org"; measures and unknown fields return null.
        String number = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        for (Dimension dimension : getDimensions()) {
            if (dimension.getNumber().equals(number)) {
                return dimension.getOriginQFilter(true);
            }
        }
        return null;
    }

    /**
     * Measures are checked before dimensions, so a number in both lists yields a MeasureProp;
     * dimensions yield a plain ColumnProp and unknown fields null.
     */
    public ColumnProp getColumnProp(String fieldName) {
        String number = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        for (Measure measure : getMeasures()) {
            if (measure.getNumber().equals(number)) {
                return new MeasureProp(number, measure.isCalc());
            }
        }
        for (Dimension dimension : getDimensions()) {
            if (dimension.getNumber().equals(number)) {
                return new ColumnProp(number);
            }
        }
        return null;
    }

    @Override
    public List<Dimension> getDimensions() {
        // Entries without a dimension are skipped; each call builds a new list with a fresh
        // Dimension.create per entry.
        List<Dimension> dimensions = new ArrayList<>();
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            if (row.getDynamicObject("dimension") != null) {
                dimensions.add(Dimension.create(row.getDynamicObject("dimension").getPkValue()));
            }
        }
        return dimensions;
    }

    @Override
    public List<Measure> getMeasures() {
        // Each Measure wraps the referenced record directly; entries with no measure are skipped.
        List<Measure> measures = new ArrayList<>();
        for (DynamicObject row : model.getDynamicObjectCollection("measure_entry")) {
            if (row.getDynamicObject("measure") != null) {
                measures.add(new Measure(row.getDynamicObject("measure")));
            }
        }
        return measures;
    }

    /**
     * 普通度量的编码
     */
    public List<String> getOrdinaryMeasureNumbers() {
        // A measure counts only when its measuretype code maps to ORDINARY.
        List<String> numbers = new ArrayList<>();
        for (Measure measure : getMeasures()) {
            if (MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getDynamic().getString("measuretype"))) {
                numbers.add(measure.getNumber());
            }
        }
        return numbers;
    }

    @Override
    public String getModelType() {
        return "0";
    }

    @Override
    public Long getID() {
        // Same Long cast as the lock check.
        return (Long) getPkValue();
    }

    @Override
    public String getEntitynumber() {
        // The summary table number serves as the entity number for index queries.
        return getTableNumber();
    }

    @Override
    public List<Object> getMeasurePkIds() {
        List<Object> ids = new ArrayList<>();
        getMeasures().forEach(m -> ids.add(m.getPkValue()));
        return ids;
    }

    @Override
    public List<Object> getDimensionPkIds() {
        List<Object> ids = new ArrayList<>();
        getDimensions().forEach(d -> ids.add(d.getPkValue()));
        return ids;
    }

    @Override
    public Dimension getOrgDimension() {
        DynamicObject dimension = necessityDimension(DimensionNecessityEnum.ORG);
        return dimension == null ? null : Dimension.create(dimension.getPkValue());
    }

    @Override
    public Dimension getPeriodDimension() {
        DynamicObject dimension = necessityDimension(DimensionNecessityEnum.PERIOD);
        return dimension == null ? null : Dimension.create(dimension.getPkValue());
    }

    @Override
    public java.util.Set<String> getAllFields(boolean onlyMeasure) {
        // Ordered set with dimensions first unless onlyMeasure is true; a number used by both a
        // dimension and a measure appears once.
        java.util.Set<String> fields = new java.util.LinkedHashSet<>();
        if (!onlyMeasure) {
            getDimensions().forEach(d -> fields.add(d.getNumber()));
        }
        getMeasures().forEach(m -> fields.add(m.getNumber()));
        return fields;
    }

    /**
     * 维度编码到必要性的对照
     */
    public Map<String, String> getDimensionNecessity() {
        // Keys keep entry order; a dimension listed twice keeps the necessity code of its last
        // entry.
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            if (row.getDynamicObject("dimension") != null) {
                map.put(row.getDynamicObject("dimension").getString("number"), row.getString("necessity_dim"));
            }
        }
        return map;
    }
}
