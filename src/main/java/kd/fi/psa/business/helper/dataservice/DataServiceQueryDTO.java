/*
 * Query definition for a data service and the builder that fills it from a saved service record.
 * The source code ("0" analysismodel, "1" fasindex, "2" indexmodel reference) decides the entity
 * to query, the system and, for "1", the index model. Selected fields, display names, type
 * changes, group-by and aggregate fields, sort order, saved filter and the prefixes of dotted
 * fields are then derived in that order. DataServiceQueryHelper reads the result to build the
 * query. Getters hand out the live collections.
 */
package kd.fi.psa.business.helper.dataservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.common.enums.DataServiceTypeEnum;

/**
 * 数据服务的查询定义：来源、模型/指标、查询实体、字段、分组与聚合、排序与过滤
 */
public class DataServiceQueryDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dataServiceId;
    private Long modelOrIndexId;
    private String dataSource;
    private Long systemId;
    /**
     * Primitive, so it stays 0 unless a category "0" fasindex source sets it.
     */
    private long fasModelId;
    /**
     * Empty string, not null, when no source branch matched.
     */
    private String entityNumber;
    /**
     * Holds only fields whose datatype differs from originaldatatype.
     */
    private Map<String, DataServiceTypeEnum> changeFieldTypeMap = new HashMap<>();
    private List<String> fieldNumberList = new ArrayList<>();
    private Map<String, String> fieldNameMap = new HashMap<>();
    /**
     * Null unless source "0" or "2" has a saved filter and an entity number.
     */
    private QFilter qFilter;
    /**
     * Distinct prefixes before the first dot of dotted field codes, in first-seen order. For
     * example "org.name" adds "org".
     */
    private Set<String> fieldEntityIdSet = new LinkedHashSet<>();
    /**
     * Parameters for source "1" index calculation; never set by buildDataServiceQueryDTO.
     */
    private Map<String, Object> mixParams;
    /**
     * Appended to only; the list itself is never replaced.
     */
    private final List<String> groupByFieldList = new ArrayList<>();
    /** 聚合字段及其聚合方式 */
    private final Map<String, String> aggregateMap = new LinkedHashMap<>();
    /**
     * Every non-blank group-entry field in entry order, whether it groups, aggregates or has any
     * other effect.
     */
    private final List<String> groupAndAggregateFieldList = new ArrayList<>();
    /** 排序："字段 方向" */
    private final List<String> sortList = new ArrayList<>();

    /**
     * 数据服务关联的模型是否已建数据表；没有时提示并返回 false
     */
    public static boolean validateModelTable(DynamicObject dataService, IFormView view) {
        String dataSource = dataService.getString("datasource");
        // Starts blank, so an unknown source or a missing reference leads to the tip and false.
        String tableNumberView = "";
        if ("0".equals(dataSource) && dataService.getDynamicObject("analysismodel") != null) {
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(dataService.getDynamicObject("analysismodel").getPkValue());
            // For source "0" the table view name comes from the synced model's designer.
            tableNumberView = dataSyncModel.getModeldesigner().getTableNumberView();
        } else if ("1".equals(dataSource) && dataService.getDynamicObject("fasindex") != null) {
            // An index source returns true at once, with no table check.
            return true;
        } else if ("2".equals(dataSource) && dataService.getDynamicObject("indexmodel") != null) {
            tableNumberView = dataService.getString("indexmodel.tablenumberview");
        }
        // isBlank also treats whitespace-only names as missing.
        if (StringUtils.isBlank(tableNumberView)) {
            view.showTipNotification(ResManager.loadKDString("数据服务的分析模型/指标模型不存在。", "DataServiceEdit_22", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 由已保存的数据服务建查询定义（过滤取自 filtercondition_tag）
     */
    public static DataServiceQueryDTO buildDataServiceQueryDTO(DynamicObject dataService) {
        DataServiceQueryDTO queryDTO = new DataServiceQueryDTO();
        // The cast assumes the primary key is a Long.
        queryDTO.setDataServiceId((Long) dataService.getPkValue());
        String datasource = dataService.getString("datasource");
        queryDTO.setDataSource(datasource);
        String entityNumber = "";
        if ("0".equals(datasource) && dataService.getDynamicObject("analysismodel") != null) {
            Object modelId = dataService.getDynamicObject("analysismodel").getPkValue();
            queryDTO.setModelOrIndexId((Long) modelId);
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelId);
            // For source "0" the query entity is the synced model's entity number, not its table
            // view.
            entityNumber = dataSyncModel.getEntitynumber();
            queryDTO.setSystemId(dataSyncModel.getSystemId());
        } else if ("1".equals(datasource) && dataService.getDynamicObject("fasindex") != null) {
            long fasIndexId = dataService.getDynamicObject("fasindex").getLong("id");
            queryDTO.setModelOrIndexId(fasIndexId);
            DynamicObject fasIndex = BusinessDataServiceHelper.loadSingleFromCache(fasIndexId, "psa_fasindex");
            // Only category "0" indexes get an entity number and fasModelId; others keep "" and 0.
            // The system id is set either way.
            if ("0".equals(fasIndex.getString("category"))) {
                long modelId = fasIndex.getLong("model.id");
                entityNumber = BusinessDynamicObjectFactory.createDataSyncModel(modelId).getModeldesigner().getTableNumberView();
                queryDTO.setFasModelId(modelId);
            }
            queryDTO.setSystemId(fasIndex.getLong("system.id"));
        } else if ("2".equals(datasource) && dataService.getDynamicObject("indexmodel") != null) {
            queryDTO.setModelOrIndexId((Long) dataService.getDynamicObject("indexmodel").getPkValue());
            entityNumber = dataService.getString("indexmodel.tablenumberview");
            queryDTO.setSystemId(dataService.getLong("indexmodel.system.id"));
        }
        queryDTO.setEntityNumber(entityNumber);

        // Rows with a blank field code are left out of the field list, the names and the type
        // changes.
        List<DynamicObject> fieldEntry = dataService.getDynamicObjectCollection("entry_field").stream()
                .filter(x -> StringUtils.isNotBlank(x.getString("fieldnumber"))).collect(Collectors.toList());
        queryDTO.setFieldNumberList(fieldEntry.stream().map(x -> x.getString("fieldnumber")).collect(Collectors.toList()));
        Map<String, String> fieldNameMap = new HashMap<>();
        Map<String, DataServiceTypeEnum> changeFieldTypeMap = new HashMap<>();
        for (DynamicObject x : fieldEntry) {
            // Display name wins over field name. A field code that repeats keeps both list
            // entries, but the later row's name.
            fieldNameMap.put(x.getString("fieldnumber"), StringUtils.isBlank(x.getString("displayname")) ? x.getString("fieldname") : x.getString("displayname"));
            String dataType = x.getString("datatype");
            // A null datatype, or one equal to the original, records no change.
            if (dataType != null && !dataType.equals(x.getString("originaldatatype"))) {
                changeFieldTypeMap.put(x.getString("fieldnumber"), DataServiceTypeEnum.getEnumByCode(dataType));
            }
        }
        queryDTO.setFieldNameMap(fieldNameMap);
        queryDTO.setChangeFieldTypeMap(changeFieldTypeMap);

        for (DynamicObject entry : dataService.getDynamicObjectCollection("entry_group")) {
            String groupField = entry.getString("groupfield");
            if (StringUtils.isNotBlank(groupField)) {
                // Effect "0" groups and "1" aggregates with aggregatetype. Either way, or with any
                // other effect, the field still goes into the combined list below.
                if ("0".equals(entry.getString("effect"))) {
                    queryDTO.addGroupByField(groupField);
                } else if ("1".equals(entry.getString("effect"))) {
                    queryDTO.addAggregate(groupField, entry.getString("aggregatetype"));
                }
                queryDTO.addGroupAndAggregateFieldList(groupField);
            }
        }
        // Rows with a blank sort field are dropped inside addSort.
        for (DynamicObject entry : dataService.getDynamicObjectCollection("entry_sort")) {
            queryDTO.addSort(entry.getString("sortfield"), entry.getString("sort"));
        }
        String filterJson = dataService.getString("filtercondition_tag");
        // The saved filter applies only to sources "0" and "2" with an entity number. Source "1"
        // filters come from the filter entries through fillDimensionSetting.
        if (("0".equals(datasource) || "2".equals(datasource)) && StringUtils.isNotBlank(filterJson) && StringUtils.isNotBlank(entityNumber)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
            filterBuilder.buildFilter(false);
            queryDTO.setqFilter(filterBuilder.getQFilter());
        }
        // Without grouping every selected field may add an id prefix; with grouping only group-by
        // fields do, so dotted aggregate fields add none. Ungrouped "org.name" and "amount" give
        // {"org"}.
        List<String> idSource = queryDTO.getGroupAndAggregateFieldList().isEmpty() ? queryDTO.getFieldNumberList() : queryDTO.getGroupByFieldList();
        queryDTO.setFieldEntityIdSet(idSource.stream().filter(x -> x.contains(".")).map(x -> x.substring(0, x.indexOf(".")))
                .collect(Collectors.toCollection(LinkedHashSet::new)));
        return queryDTO;
    }

    /**
     * Order of calls sets the order of the group-by list.
     */
    public void addGroupByField(String field) {
        groupByFieldList.add(field);
    }

    /**
     * A repeated field replaces its aggregation but keeps its first position.
     */
    public void addAggregate(String field, String aggType) {
        aggregateMap.put(field, aggType);
    }

    public void addGroupAndAggregateFieldList(String field) {
        groupAndAggregateFieldList.add(field);
    }

    /**
     * 排序字段为空的行不参与排序；方向为空时升序
     */
    public void addSort(String field, String dir) {
        // For example ("amount", "") adds "amount asc", while a blank field adds nothing.
        if (StringUtils.isNotBlank(field)) {
            sortList.add(field + " " + (StringUtils.isBlank(dir) ? "asc" : dir));
        }
    }

    /**
     * 以逗号相连的 "字段 方向"，无排序为 null
     */
    public String getOrderBys() {
        // For example "amount asc,org.number desc", in entry order.
        return sortList.isEmpty() ? null : String.join(",", sortList);
    }

    /**
     * Live map; changes made by callers change this DTO.
     */
    public Map<String, String> getAggregateMap() {
        return aggregateMap;
    }

    public List<String> getGroupByFieldList() {
        return groupByFieldList;
    }

    /**
     * Non-empty means the helper queries grouped.
     */
    public List<String> getGroupAndAggregateFieldList() {
        return groupAndAggregateFieldList;
    }

    public Long getDataServiceId() {
        return dataServiceId;
    }

    public void setDataServiceId(Long dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public Long getModelOrIndexId() {
        return modelOrIndexId;
    }

    public void setModelOrIndexId(Long modelOrIndexId) {
        this.modelOrIndexId = modelOrIndexId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public long getFasModelId() {
        return fasModelId;
    }

    public void setFasModelId(long fasModelId) {
        this.fasModelId = fasModelId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, DataServiceTypeEnum> getChangeFieldTypeMap() {
        return changeFieldTypeMap;
    }

    public void setChangeFieldTypeMap(Map<String, DataServiceTypeEnum> changeFieldTypeMap) {
        this.changeFieldTypeMap = changeFieldTypeMap;
    }

    public List<String> getFieldNumberList() {
        return fieldNumberList;
    }

    public void setFieldNumberList(List<String> fieldNumberList) {
        this.fieldNumberList = fieldNumberList;
    }

    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    public void setFieldNameMap(Map<String, String> fieldNameMap) {
        this.fieldNameMap = fieldNameMap;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public Set<String> getFieldEntityIdSet() {
        // Read by the helper to add the id column of each reference.
        return fieldEntityIdSet;
    }

    public void setFieldEntityIdSet(Set<String> fieldEntityIdSet) {
        this.fieldEntityIdSet = fieldEntityIdSet;
    }

    /**
     * Null unless set by a caller; the helper then returns no index data.
     */
    public Map<String, Object> getMixParams() {
        return mixParams;
    }

    public void setMixParams(Map<String, Object> mixParams) {
        this.mixParams = mixParams;
    }
}
