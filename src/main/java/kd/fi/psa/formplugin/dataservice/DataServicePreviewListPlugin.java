/*
 * Serves a report list that previews or lists the rows of a data service definition and builds the
 * report columns that match those rows. query decodes the query DTO from the custom parameters and
 * branches on its data source code. Codes "0" and "2" go through DataServiceQueryHelper with
 * header filters. Code "1" runs an index calculation and reads its cached result set. getColumns
 * reads the DTO, the preview flag and, for code "1", the row meta and index that query stored in
 * fields, so it relies on query having run first on the same instance. Preview mode caps the rows
 * and leaves out the trace column.
 */
package kd.fi.psa.formplugin.dataservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.dataquery.func.FAFDataChangeFunction;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryDTO;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryHelper;
import kd.fi.psa.business.helper.dataservice.DataServiceTraceMapFunction;
import kd.fi.psa.common.base.designer.enums.FieldLang;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;
import kd.fi.psa.common.base.helper.FAFDimensionHelper;
import kd.fi.psa.common.base.model.anamodel.Measure;
import kd.fi.psa.common.enums.DataServiceTypeEnum;
import kd.fi.psa.common.enums.DimensionTypeEnum;
import kd.fi.psa.formplugin.bservice.helper.ReportViewHelper;
import kd.fi.psa.util.ReportColumnHelper;

/**
 * 预览数据服务定义列表
 */
public class DataServicePreviewListPlugin extends AbstractReportListDataPlugin {

    //数据服务定义DTO对象
    private DataServiceQueryDTO dataServiceQueryDTO;
    /**
     * Set to true in query when the custom parameter "preview" equals "preview". It caps query
     * results at 10 rows, passes a false last argument to FAFDataChangeFunction and keeps the
     * "field_trace" column out of both column builders.
     */
    private boolean preview;
    /**
     * Index built by queryCalculteResult for data source "1". getColumns reads its dimensions, its
     * map of indexes keyed by field name and its scale.
     */
    private FAFIndex fasindex;
    /**
     * Row metadata of the calculation result, taken from the "rowMeta" entry of the commit result.
     * getColumns walks its fields one by one for data source "1".
     */
    private RowMeta rowMeta;
    /**
     * Created lazily by getModelDynamic from the DTO's model or index id. Read only to find the
     * scale of the index_value column.
     */
    private IndexModelBusinessDynamic dynamic;

    /**
     * Builds the index from the query parameters, commits it to the calculation service with the
     * argument 20 and keeps the returned row meta in a field. The returned map gets the index
     * added under "fasindex". query then reads its "cacheId" entry to locate the cached result.
     */
    public Map<String, Object> queryCalculteResult(ReportQueryParam reportQueryParam) {
        fasindex = FAFIndexBusinessHelper.buildFasIndex(reportQueryParam);
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(fasindex, 20);
        rowMeta = (RowMeta) commit.get("rowMeta");
        commit.put("fasindex", fasindex);
        return commit;
    }


    /**
     * Returns null when the DTO parameter is blank or when its data source code is not "0", "1" or
     * "2".
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {

        Map<String, Object> customParam = queryParam.getCustomParam();
        Object previewType = customParam.get("preview");
        // Any other value, or a missing entry, leaves the flag as it already is.
        if ("preview".equals(previewType)) {
            preview = true;
        }
        Object dataQueryObj = customParam.get("DataServiceQueryDTO");
        // The DTO arrives as a Base64 string of a serialized object and is kept in a field for
        // later getColumns calls.
        if (StringUtils.isNotBlank(dataQueryObj)) {
            dataServiceQueryDTO = (DataServiceQueryDTO) SerializationUtils.deSerializeFromBase64(dataQueryObj.toString());
            //排序字段
            String orderBys = dataServiceQueryDTO.getOrderBys();
            String dataSource = dataServiceQueryDTO.getDataSource();
            // Codes "0" and "2" share one path. The header filters come from columns built without
            // the hidden entity id columns, and the helper applies them together with the preview
            // flag.
            if ("0".equals(dataSource) || "2".equals(dataSource)) {
                // 获取已经设置好的过滤条件
                List<QFilter> headFilters = getHeaderFilters(queryParam);
                DataSet dataServiceDataSet;
                dataServiceDataSet = DataServiceQueryHelper.getDataServiceDataSet(dataServiceQueryDTO, preview, headFilters);
                // When the helper returns null, a data set with no fields is returned so the
                // report shows nothing.
                if (dataServiceDataSet == null) {
                    return emptyDataSet();
                }
                return processReportQueryDataSetForDisplay(dataServiceDataSet);

            }
            if ("1".equals(dataSource)) {

                try {
                    // 如果字段列表为空时不查询数据
                    if (dataServiceQueryDTO.getFieldNumberList().isEmpty()) {
                        return emptyDataSet();
                    }
                    Map<String, Object> map = queryCalculteResult(queryParam);
                    String chacheId = (String) map.get("cacheId");
                    // The cached set is found through the id from the commit result. An
                    // AlgoException raised along this path is reported below as an invalid result
                    // set the user should retry.
                    CachedDataSet cacheDataSet = Algo.getCacheDataSet(chacheId);
                    DataSet dataset = cacheDataSet.toDataSet(Algo.create("FAFDataServicePreviewListPlugin"), false);
                    // Converts field types and names through the DTO's maps, using the row meta of
                    // the cached data. The last argument is true outside preview.
                    dataset = dataset.map(new FAFDataChangeFunction(dataset.getRowMeta(),
                            dataServiceQueryDTO.getChangeFieldTypeMap(), dataServiceQueryDTO.getFieldNameMap(), !preview));
                    if (orderBys != null) {
                        // The sort spec is comma separated, so "a,b" becomes the two sort fields
                        // "a" and "b".
                        dataset = dataset.orderBy(orderBys.split(","));
                    }
                    // Preview keeps the first 10 rows. Otherwise each row is mapped for tracing
                    // first and then capped at 3000 rows.
                    if (preview) {
                        dataset = dataset.limit(0, 10);
                    } else {
                        dataset = processReportQueryDataSetForDisplay(dataset).limit(0, 3000);
                    }
                    return dataset;
                } catch (AlgoException e) {
                    // Caught before the general Exception because it is the more specific type.
                    // The cause is not passed to the new exception.
                    throw new KDBizException(ResManager.loadKDString("计算结果集失效，请重试。",
                            "FAFIndexTestRptListPlugin_0", "fi-psa-formplugin", new Object[0]));
                } catch (Exception e) {
                    // Any other failure is logged with its stack trace and rethrown as a business
                    // exception that carries only the message.
                    String errorMsg = e.getMessage();
                    LogFactory.getLog(getClass()).error("[faf]index,calc", e);
                    // A trailing full-width period is removed, so a message "X。" becomes "X". A
                    // null message is passed on unchanged.
                    if (errorMsg != null && errorMsg.endsWith("。")) {
                        errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
                    }
                    throw new KDBizException(errorMsg);
                }
            }
        }
        return null;
    }

    /**
     * Builds a data set with an empty field list and no rows. Used when there is nothing to query.
     */
    private DataSet emptyDataSet() {
        Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSetBuilder(new RowMeta(new Field[]{})).build();
    }

    /**
     * Maps every row through DataServiceTraceMapFunction, built from the incoming row meta. Used
     * for codes "0" and "2", and for code "1" outside preview.
     */
    private DataSet processReportQueryDataSetForDisplay(DataSet dataSet) {
        dataSet = dataSet.map(new DataServiceTraceMapFunction(dataSet.getRowMeta()));
        return dataSet;
    }

    /**
     * An empty field list returns the given columns unchanged. Codes "0" and "2" ignore listColumn
     * and return a freshly built list that includes the hidden entity id columns. Code "1" appends
     * to listColumn from the stored row meta and passes it to the superclass. Any other code
     * throws.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> listColumn) throws Throwable {
        if (dataServiceQueryDTO.getFieldNumberList().isEmpty()) {
            return listColumn;
        }

        String dataSource = dataServiceQueryDTO.getDataSource();

        if ("0".equals(dataSource) || "2".equals(dataSource)) {
            return getColumns(true);
        }
        if ("1".equals(dataSource)) {
            // The trace column is added only outside preview and only when the DTO names an
            // entity.
            if (!preview && StringUtils.isNotBlank(dataServiceQueryDTO.getEntityNumber())) {
                listColumn.add(ReportColumnHelper.createTextColumn("field_trace", ResManager.loadKDString("追溯", "FAFDataServicePreviewListPlugin_2", "fi-psa-formplugin", new Object[0]), true, false));
            }
            int fieldCount = rowMeta.getFieldCount();
            List<DynamicObject> dimensions = fasindex.getDimensions();
            // Collectors.toMap throws IllegalStateException if two dimensions share the same
            // number.
            Map<String, DynamicObject> dimensionMap = dimensions.stream().collect(Collectors.toMap(dimension -> dimension.getString("number"), o -> o));
            Map<String, FAFIndex> allIndexMap = fasindex.getAllIndexMap();
            //转换类型
            Map<String, DataServiceTypeEnum> changeFieldTypeMap = dataServiceQueryDTO.getChangeFieldTypeMap();
            //字段名称
            Map<String, String> fieldNameMap = dataServiceQueryDTO.getFieldNameMap();
            for (int i = 0; i < fieldCount; i++) {
                Field field = rowMeta.getField(i);
                String fieldName = field.getName();
                String sqlType = field.getDataType().getSql();
                String caption = field.getAlias();
                // A field with a type override takes the mapped column type. Its caption comes
                // from the matching dimension name if there is one, and a configured field name
                // replaces it.
                if (changeFieldTypeMap.get(fieldName) != null) {
                    String fieldType = getFieldType(changeFieldTypeMap.get(fieldName));
                    DynamicObject dimension = dimensionMap.get(fieldName);
                    if (dimensionMap.get(fieldName) != null) {
                        caption = dimension.getString("name");
                    }
                    String name = fieldNameMap.get(fieldName) == null ? caption:fieldNameMap.get(fieldName);
                    ReportColumn reportColumn = ReportViewHelper.createReportColumn(fieldName, fieldType,
                            name);
                    listColumn.add(reportColumn);
                    continue;
                }
                ReportColumn reportColumn;
                //度量和指数
                if ("BigDecimal".equals(sqlType) || "Integer".equals(sqlType) || fieldName.startsWith("_")) {
                    reportColumn = new ReportColumn();
                    reportColumn.setFieldKey(fieldName);
                    if ("BigDecimal".equals(sqlType)) {
                        reportColumn.setFieldType("decimal");
                    }else{
                        reportColumn.setFieldType("integer");
                    }
                    // A comparison caption for the main index wins, and then the main index scale
                    // is used.
                    String comparisonFieldCaption = FAFComparisonEnum.getCaption(fasindex.getIndexName(), fieldName);
                    int precision;
                    if (comparisonFieldCaption != null) {
                        caption = comparisonFieldCaption;
                        precision = fasindex.getScale();
                    } else {
                        FAFIndex index = allIndexMap.get(field.getName());
                        String endfix = "";
                        FAFComparisonMetaEnum[] values = FAFComparisonMetaEnum.values();
                        // The loop does not break, so when several prefixes match, the last one in
                        // values() order sets both the index and the suffix.
                        for (FAFComparisonMetaEnum cmeta : values) {
                            boolean comparison = fieldName.startsWith(cmeta.getPrefix());
                            if (comparison) {
                                index = allIndexMap.get(fieldName.substring(cmeta.getPrefix().length()));
                                endfix = cmeta.getDescription();
                            }
                        }
                        // The caption is the matched index name plus the comparison suffix. With
                        // no match, the caption stays the field alias and the main index scale
                        // applies.
                        if (index != null) {
                            caption = index.getIndexName() + endfix;
                            precision = index.getScale();
                        } else {
                            precision = fasindex.getScale();
                        }

                    }
                    reportColumn.setScale(precision);
                    reportColumn.setZeroShow(true);
                } else {
                    // Non-numeric fields start as text. A matching dimension can turn them into
                    // basedata, date or combo columns and sets the caption to the dimension name.
                    reportColumn = new ReportColumn();
                    reportColumn.setFieldKey(field.getName());
                    reportColumn.setFieldType("text");
                    DynamicObject dimension = dimensionMap.get(fieldName);
                    if (dimension != null) {
                        caption = dimension.getString("name");
                        String dimensiontype = dimension.getString("dimensiontype");

                        // Basedata dimensions point the column at their source entity number.
                        // Assistant data dimensions point it at bos_assistantdata_detail.
                        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                            reportColumn.setFieldType("basedata");
                            String allString = dimension.getDynamicObject("dimensionsource").getString("number");
                            reportColumn.setEntityId(allString);
                        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                            reportColumn.setFieldType("basedata");
                            reportColumn.setEntityId("bos_assistantdata_detail");
                        } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                            reportColumn.setFieldType("date");
                        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
                            // Enum dimensions replace the plain column with a combo column. The
                            // same items are set on the column and on a ComboProp named after the
                            // field, and items are shown by title.
                            ComboReportColumn comboColumn = new ComboReportColumn();
                            comboColumn.setFieldKey(field.getName());
                            comboColumn.setFieldType("combofield");
                            comboColumn.setComboShowStyle(ComboPropShowStyle.Title.getValue());
                            List<ValueMapItem> valueMapItems = FAFDimensionHelper.getValueMapItems(dimension);
                            comboColumn.setComboItems(valueMapItems);
                            ComboProp property = new ComboProp();
                            property.setName(fieldName);
                            property.setComboItems(valueMapItems);
                            comboColumn.setFieldProperty(property);
                            reportColumn = comboColumn;
                        }
                    }
                }
                // A configured field name keyed by the column's field key replaces the derived
                // caption.
                String name = fieldNameMap.get(reportColumn.getFieldKey())== null ? caption:fieldNameMap.get(reportColumn.getFieldKey());
                reportColumn.setCaption(new LocaleString(name));
                listColumn.add(reportColumn);
            }
            return super.getColumns(listColumn);
        }
        throw new KDBizException(ResManager.loadKDString("数据源类型错误",
                "FAFDataServicePreviewListPlugin_3", "fi-psa-formplugin", new Object[0]));
    }

    /**
     * Builds the columns for data sources "0" and "2". The flag adds hidden entity id columns, and
     * getHeaderFilters passes false. Any exception, including a business exception from the
     * builders, is wrapped with the report query error code and a message that embeds the original
     * text.
     */
    public List<AbstractReportColumn> getColumns(boolean addFieldEntityId) {
        try {
            List<AbstractReportColumn> allColumns = new ArrayList<>();
            if (!preview) {
                allColumns.add(ReportColumnHelper.createTextColumn("field_trace", ResManager.loadKDString("追溯",
                        "FAFDataServicePreviewListPlugin_2", "fi-psa-formplugin", new Object[0]), true, false));
            }
            List<AbstractReportColumn> abstractReportColumn = createDimensionReportColumn(addFieldEntityId);
            allColumns.addAll(abstractReportColumn);
            return allColumns;
        } catch (Exception exception) {
            throw new KDBizException(exception, BosErrorCode.reportQueryError, new Object[]{String.format(ResManager.loadKDString("数据查询列构建失败：%s", "FAFDataServicePreviewListPlugin_1", "fi-psa-formplugin", new Object[0]), exception.getMessage())});
        }
    }

    /**
     * 创建数据查询列信息
     */
    private List<AbstractReportColumn> createDimensionReportColumn(boolean addFieldEntityId) {
        // The initial capacity only sizes the list and does not limit it.
        List<AbstractReportColumn> reportColumnsr = new ArrayList<>(8);
        //维度编码列表
        List<String> fieldNumberList = dataServiceQueryDTO.getGroupAndAggregateFieldList().isEmpty() ?
                dataServiceQueryDTO.getFieldNumberList() : dataServiceQueryDTO.getGroupAndAggregateFieldList();
        //维度、度量名称
        Map<String, String> fieldNameMap = dataServiceQueryDTO.getFieldNameMap();
        Map<String, DataServiceTypeEnum> changeFieldTypeMap = dataServiceQueryDTO.getChangeFieldTypeMap();
        String dataSource = dataServiceQueryDTO.getDataSource();

        // 所有使用到的维度编码
        Set<String> fieldNumbers = fieldNumberList.stream().map(x -> x.split("\\.")[0]).collect(Collectors.toSet());
        // Both loads use the same filters: the DTO's system id, and the first segment of each
        // field before a dot. For example, "org.name" contributes "org".
        QFilter systemFilter = new QFilter("system", "=", dataServiceQueryDTO.getSystemId());
        QFilter numberFilter = new QFilter("number", "in", fieldNumbers);
        // 系统下的维度实体集合
        Collection<DynamicObject> dimensionDys = BusinessDataServiceHelper.loadFromCache("psa_dimension", new QFilter[]{systemFilter, numberFilter}).values();
        // 系统下的度量实体集合
        Collection<DynamicObject> measureDys = BusinessDataServiceHelper.loadFromCache("psa_measure", new QFilter[]{systemFilter, numberFilter}).values();
        // dimensionReportNumber: 维度字段编码（基础字段）；北京.销售组织（基础字段.维度字段编码）
        for (int i = 0; i < fieldNumberList.size(); i++) {
            // 维度编码
            String dimensionReportNumber = fieldNumberList.get(i);
            // 维度名称
            String dimensionReportName = fieldNameMap.get(dimensionReportNumber);
            // index_value under source "2" becomes a decimal column. Its scale comes from the
            // model's property when that property is a DecimalProp, and is 10 otherwise.
            if (FieldLang.index_value.name().equals(dimensionReportNumber) && "2".equals(dataSource)) {
                int scale = 10;
                DynamicProperty property = getModelDynamic().getProperty(FieldLang.index_value.name());
                if (property instanceof DecimalProp) {
                    scale = ((DecimalProp) property).getScale();
                }
                reportColumnsr.add(createDecimalColumn(dimensionReportNumber, dimensionReportName, false, scale));
                continue;
            }
            // The limit of 2 keeps nested paths together: "org.parent.name" splits into "org" and
            // "parent.name".
            String[] split = dimensionReportNumber.split("\\.", 2); // 分割
            String fieldNumber = split[0]; // 取第一个为维度编码
            Optional<DynamicObject> dimensionOpt = dimensionDys.stream().filter(dy -> fieldNumber.equals(dy.getString("number"))).findFirst();
            DataServiceTypeEnum changeTypeEnum = changeFieldTypeMap.get(dimensionReportNumber);
            // A field that is neither a dimension nor one of the special source "2" keys must be a
            // measure, or the query fails. The measure column key is the first segment only, so
            // "amount.x" yields the key "amount".
            if (!dimensionOpt.isPresent() && !("2".equals(dataSource) && (FieldLang.index_pk.name().equals(dimensionReportNumber) || FieldLang.index_valuetype.name().equals(dimensionReportNumber)))) {
                Optional<DynamicObject> meaureOpt = measureDys.stream().filter(dy -> fieldNumber.equals(dy.getString("number"))).findFirst();
                if (!meaureOpt.isPresent()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报表查询失败 ：维度或度量%s不存在。", "FAFDataServicePreviewListPlugin_0", "fi-psa-formplugin", new Object[0]), fieldNumber));
                }
                // 度量对象
                DynamicObject measureObj = meaureOpt.get();
                Measure measure = new Measure(measureObj);
                // 精度
                String measureName = dimensionReportName == null ? measureObj.getString("name") : dimensionReportName;
                reportColumnsr.add(createDecimalColumn(measureObj.getString("number"), measureName, false, measure.getPrecision().intValue()));
                continue;
            }
            //维度对象
            DynamicObject dimension = null;
            DimensionTypeEnum dimensionTypeEnum = null;
            if (dimensionOpt.isPresent()) {
                dimension = dimensionOpt.get();
                dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            }
            MainEntityType fieldEntityType = null;
            // A type override, or either special index key, forces the default branch even when
            // the field matches a basedata dimension.
            if (changeTypeEnum != null || FieldLang.index_valuetype.name().equals(dimensionReportNumber) || FieldLang.index_pk.name().equals(dimensionReportNumber)) {
                dimensionTypeEnum = DimensionTypeEnum.OTHER;
            }
            switch (dimensionTypeEnum) {
                // Only basedata and assistant data dimensions fall through to the field path
                // resolution below. Date, enum and other dimensions add their column here and skip
                // to the next field.
                case DATABASE:
                    // 基础资料维度
                    // 获取基础资料维度字段信息对象
                    // 基础资料唯一标识
                    String dimensionSourceNumber = dimension.getDynamicObject("dimensionsource").getString("number");
                    // 基础字段实体类型
                    fieldEntityType = EntityMetadataCache.getDataEntityType(dimensionSourceNumber);
                    break;
                case ASSISTANTDATA:
                    // 核算维度
                    break;
                case DATE:
                    reportColumnsr.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "datetime", dimensionReportName));
                    continue;
                case DENUMS:
                    // Combo items come from the dimension's entryentityenums rows, using their
                    // value and title.
                    List<ValueMapItem> comboItems = dimension.getDynamicObjectCollection("entryentityenums").stream().map(dy -> new ValueMapItem(null, dy.getString("value"), new LocaleString(dy.getString("title")))).collect(Collectors.toList());
                    reportColumnsr.add(createComboColumn(dimensionReportNumber, dimensionReportName, comboItems));
                    continue;
                default:
                    // Precedence: a type override first, then the source "2" value type and index
                    // key columns, and plain text otherwise.
                    if (changeTypeEnum != null) {
                        String fieldType = getFieldType(changeTypeEnum);
                        reportColumnsr.add(ReportViewHelper.createReportColumn(dimensionReportNumber, fieldType, dimensionReportName));
                    }else if("2".equals(dataSource) && FieldLang.index_valuetype.name().equals(dimensionReportNumber)){
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType("psa_indexmodel");
                        // Value type options are read from the valuetype field of psa_indexmodel,
                        // which is cast to MulComboProp.
                        MulComboProp property = (MulComboProp) entityType.getAllFields().get("valuetype");
                        List<ValueMapItem> comboItemList = property.getComboItems();
                        reportColumnsr.add(createComboColumn(dimensionReportNumber, dimensionReportName, comboItemList));
                    }else if("2".equals(dataSource) && FieldLang.index_pk.name().equals(dimensionReportNumber)){
                        // The index key column is a basedata column that references psa_fasindex.
                        ReportColumn column = ReportColumn.createBaseDataColumn(dimensionReportNumber, "psa_fasindex");
                        column.setFieldKey(dimensionReportNumber);
                        column.setCaption(new LocaleString(dimensionReportName));
                        reportColumnsr.add(column);
                    }else {
                        reportColumnsr.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "text", dimensionReportName));
                    }
                    continue;
            }
            // 核算维度用核算维度详细信息
            if (fieldEntityType == null) {
                fieldEntityType = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
            }
            // A basedata or assistant data dimension given with no field path, or a blank path
            // after the dot, adds no column here.
            if (split.length > 1) {
                String dimensionFieldNumber = split[1];// 维度字段编码
                if (StringUtils.isNotBlank(dimensionFieldNumber)) {
                    // 如果包括多级，则是多级字段，否则就是字段编码本身
                    String[] shortFieldNumbers = dimensionFieldNumber.split("\\.");
                    MainEntityType tmpEntityType = fieldEntityType;
                    // Walks every segment except the last, moving to the base entity at each
                    // basedata hop. For "parent.name", "parent" must be a BasedataProp, and "name"
                    // is then looked up on its base entity. A non-basedata intermediate segment
                    // throws.
                    for (int k = 0; k < shortFieldNumbers.length - 1; k++) {
                        DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[k]);
                        if (property instanceof BasedataProp) {
                            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                            tmpEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                        } else if (k != shortFieldNumbers.length - 1) {
                            throw new KDBizException(String.format(ResManager.loadKDString("报表查询失败：创建基础资料类型维度的报表列失败，维度为“%1$s”，维度字段为“%2$s”。", "DataDetailReportListDataPlugin_3", "fi-psa-formplugin", new Object[0]), fieldNumber, dimensionFieldNumber));
                        }
                    }
                    // The type of the last segment's property picks the column type. A property of
                    // any other type, or none found, gives a text column.
                    DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[shortFieldNumbers.length - 1]);
                    if (property instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                        reportColumnsr.add(createComboColumn(dimensionReportNumber, dimensionReportName, comboItems));
                    } else if (property instanceof DateProp) {
                        reportColumnsr.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "date", dimensionReportName));
                    } else if (property instanceof DateTimeProp) {
                        reportColumnsr.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "datetime", dimensionReportName));
                    } else if (property instanceof BooleanProp) {
                        reportColumnsr.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "checkbox", dimensionReportName));
                    } else if (property instanceof LongProp) {
                        reportColumnsr.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "bigint", dimensionReportName));
                    } else if (property instanceof IntegerProp) {
                        reportColumnsr.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "integer", dimensionReportName));
                    } else if (property instanceof DecimalProp) {
                        reportColumnsr.add(createDecimalColumn(dimensionReportNumber, dimensionReportName, false, ((DecimalProp) property).getScale()));
                    } else {
                        reportColumnsr.add(ReportViewHelper.createReportColumn(dimensionReportNumber, "text", dimensionReportName));
                    }
                }
            }
        }
        // Adds one hidden bigint column per entity id field, using the id as both key and caption.
        if (addFieldEntityId) {
            Set<String> fieldEntityIdSet = dataServiceQueryDTO.getFieldEntityIdSet();
            for (String field:fieldEntityIdSet){
                ReportColumn reportColumn = ReportViewHelper.createReportColumn(field, "bigint", field);
                reportColumn.setHide(true);
                reportColumnsr.add(reportColumn);
            }
        }
        return reportColumnsr;
    }


    /**
     * Items are set only when the list is non-empty, so an empty or null list leaves the combo
     * column's defaults in place.
     */
    private AbstractReportColumn createComboColumn(String columnKey, String columnCaption, List<ValueMapItem> comboItems) {
        ComboReportColumn comboColumnColumn = new ComboReportColumn();
        comboColumnColumn.setFieldKey(columnKey);
        comboColumnColumn.setCaption(new LocaleString(columnCaption));
        comboColumnColumn.setFieldType("combofield");
        if (!CollectionUtils.isEmpty(comboItems)) {
            comboColumnColumn.setComboItems(comboItems);
        }
        return comboColumnColumn;
    }

    /**
     * Built once per plugin instance and reused by later calls.
     */
    private IndexModelBusinessDynamic getModelDynamic() {
        if (dynamic == null) {
            dynamic = IndexModelBusinessDynamic.create(dataServiceQueryDTO.getModelOrIndexId());
        }
        return dynamic;
    }

    /**
     * 创建 NumberColumn 列信息
     */
    private AbstractReportColumn createDecimalColumn(String columnKey, String columnCaption, boolean isHyperlink, int scale) {
        // Decimal columns always show zero values, keep the trailing zeros of their scale and are
        // formatted.
        DecimalReportColumn decimalReportColumn = new DecimalReportColumn();
        decimalReportColumn.setFieldKey(columnKey);
        decimalReportColumn.setCaption(new LocaleString(columnCaption));
        decimalReportColumn.setFieldType("decimal");
        decimalReportColumn.setHyperlink(isHyperlink);
        decimalReportColumn.setNoDisplayScaleZero(false);
        decimalReportColumn.setZeroShow(true);
        decimalReportColumn.setNeedFormat(true);
        decimalReportColumn.setScale(scale);
        return decimalReportColumn;
    }


    /**
     * 类型转换
     */
    private String getFieldType(DataServiceTypeEnum dataServiceTypeEnum) {
        // Maps a data service type to a report field type. For example, NUMBER gives "decimal". A
        // null type, or any type not listed, gives "text".
        String fieldType = "text";
        if (dataServiceTypeEnum == null) {
            return fieldType;
        }
        switch (dataServiceTypeEnum) {
            case INT:
                fieldType = "integer";
                break;
            case NUMBER:
                fieldType = "decimal";
                break;
            case DATE:
                fieldType = "date";
                break;
            case DATETIME:
                fieldType = "datetime";
                break;
            case BOOLEAN:
                fieldType = "checkbox";
                break;
            default:
                break;
        }
        return fieldType;
    }


    /**
     * 获取报表查询的过滤条件
     *
     * @param reportQueryParam report查询参数
     * @return 过滤条件列表
     */
    private List<QFilter> getHeaderFilters(ReportQueryParam reportQueryParam) {
        // Filters are built against the columns from getColumns(false), which omit the hidden
        // entity id columns but include the trace column outside preview.
        List<QFilter> qFilters = ReportViewHelper.getHeadFilters(reportQueryParam, getColumns(false));
        return qFilters;
    }

}
