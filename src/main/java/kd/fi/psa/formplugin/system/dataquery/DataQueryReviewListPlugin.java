/*
 * Loads the rows of an analysis model's summary table for a report list; for the source data range
 * it loads summary rows together with source detail rows. Every entry point first calls init,
 * which builds the model column helper and the query DTO once from the report filter; all later
 * steps read that shared state. In the summary range, queryBatchBy checks the ClickHouse merge,
 * builds filters, enforces the row limit and returns only ids ordered by period descending and
 * then org; query then loads full rows for each batch of those ids. In the source range,
 * queryBatchBy switches large-data batching off and returns null, and query delegates to queryAll,
 * which reads everything in one pass. Every result goes through the review-detail map function
 * before display.
 */
package kd.fi.psa.formplugin.system.dataquery;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.base.bservice.perm.DimMemPermissionServiceHelper;
import kd.fi.psa.business.base.bservice.perm.service.dto.DimMemPermission;
import kd.fi.psa.business.base.bservice.perm.service.dto.UserDimMemPermission;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQuerySummaryDTO;
import kd.fi.psa.business.base.dataquery.func.FAFReportQueryReviewDetailMapFunction;
import kd.fi.psa.business.base.dataquery.func.SummarySourceDetailGroupFunction;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.designer.enums.DataBaseType;
import kd.fi.psa.common.base.enums.DataRangeEnum;
import kd.fi.psa.common.base.enums.DataStatusEnum;
import kd.fi.psa.common.base.exception.ReportQueryException;
import kd.fi.psa.common.base.helper.OrgHelper;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.base.model.anamodel.Measure;
import kd.fi.psa.common.base.model.anasystem.Dimension;
import kd.fi.psa.common.base.qfilter.QFilterHelper;
import kd.fi.psa.common.base.util.DateUtil;
import kd.fi.psa.common.enums.DimensionTypeEnum;
import kd.fi.psa.formplugin.bservice.helper.ReportViewHelper;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;
import kd.fi.psa.util.ReportColumnHelper;

/**
 * 源数据、数据汇总联查
 */
public class DataQueryReviewListPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(DataQueryReviewListPlugin.class);
    /**
     * Static, so one cached pool is shared by every plugin instance; each ClickHouse merge check
     * submits one optimize task to it and waits for the result.
     */
    private static final ThreadPool ckTaskThreadPool = ThreadPools.newCachedThreadPool("checkCKSummaryMerged");

    /**
     * These two fields are set together by init and never reset, so later calls keep the model and
     * filters taken from the first ReportQueryParam.
     */
    private ModelReportColumn modelReportColumn;
    private FAFDataQuerySummaryDTO querySummaryDTO;
    /**
     * Built lazily by getColumns and then returned unchanged; it depends on init having run first.
     */
    private List<AbstractReportColumn> allColumns;

    /**
     * Read from the algo configuration when the instance is created; queryBatchBy rejects any
     * query whose matching row count is above this value.
     */
    private int dataSetCacheMaxRows = AlgoConfiguration.DATASETCACHE_MAXROWS.getInt();

    /**
     * The null check makes repeated calls cheap: the model metadata is loaded only while either
     * field is still unset.
     */
    private void init(ReportQueryParam reportQueryParam) {
        if (modelReportColumn == null || querySummaryDTO == null) {
            FilterInfo paramFilter = reportQueryParam.getFilter();
            long modelId = paramFilter.getLong("anamodel");
            this.modelReportColumn = ModelReportColumn.create(modelId);
            this.querySummaryDTO = new FAFDataQuerySummaryDTO();
            querySummaryDTO.setModelId(modelId);
            querySummaryDTO.setShowNumber(paramFilter.getBoolean("shownumber"));
            querySummaryDTO.setDataRange(paramFilter.getString("datarange"));
            // The raw filter info and custom filters are kept so that getQueryFilter and
            // getPeriodQueryFilter can rebuild filters later without the ReportQueryParam.
            querySummaryDTO.setFilterInfo(reportQueryParam.getFilter());
            querySummaryDTO.setCustomFilter(reportQueryParam.getCustomFilter());

            AnalysisModelDimension analysisModelDimension = modelReportColumn.getAnalysisModelDimension();
            querySummaryDTO.setOrgDim(analysisModelDimension.getOrgDim());
            querySummaryDTO.setPeriodDim(analysisModelDimension.getPeriodDim());
            // This is the summary table number that query and queryBatchBy read rows from by id.
            querySummaryDTO.setSummaryEntityNum(modelReportColumn.getModelBusinessDynamic().getTableNumber());
        }
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        try {
            init(reportQueryParam);

            // The source range is not batched: queryBatchBy returns null for it, so the whole
            // result comes from queryAll.
            if (DataRangeEnum.SOURCE.getCode().equals(querySummaryDTO.getDataRange())) {
                return queryAll(reportQueryParam);
            } else {
                List<String> selectFields = buildSelectFields();

                IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
                // Each batch row holds only the "id" column because queryBatchBy selected nothing
                // else.
                List<Long> currentBatchRows = byBatchInfo.getCurrentBatchRows().stream()
                        .map(row -> row.getLong("id"))
                        .collect(Collectors.toList());

                String periodNumber = querySummaryDTO.getPeriodDim().getNumber();
                String orgDimNumber = querySummaryDTO.getOrgDim().getNumber();

                ORM orm = ORM.create();
                // Only the id filter is applied here, because the period, header and permission
                // filters already limited the ids in queryBatchBy.
                QFilter[] idQFilters = new QFilter("id", "in", currentBatchRows).toArray();
                // The same period-descending, org order as queryBatchBy keeps the rows inside a
                // batch in the order the batch ids were produced.
                DataSet dataSet = orm.queryDataSet("query_by_ids",querySummaryDTO.getSummaryEntityNum(),
                        String.join(",", selectFields)
                        , idQFilters
                        , periodNumber + " desc," + orgDimNumber);
                return processReportQueryDataSetForDisplay(dataSet);
            }

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
            return null;
        }
    }


    @Override
    public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
        try {
            init(reportQueryParam);

            if (DataRangeEnum.SOURCE.getCode().equals(querySummaryDTO.getDataRange())) {
                IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
                // setLargeData exists only on the concrete ReportBatchQueryInfo, so other
                // implementations are left as they are.
                if (byBatchInfo instanceof ReportBatchQueryInfo) {
                    ((ReportBatchQueryInfo) byBatchInfo).setLargeData(false);
                }
                return null;
            } else {
                QFilter[] queryFilter = getQueryFilter();
                // Only the period filter is passed to the merge task, and the check runs before
                // the count, so the ClickHouse table is optimized for the queried periods before
                // rows are counted.
                checkCKSummaryMerged(getPeriodQueryFilter());
                // Header filters are put before the base filters, and permission filters are
                // appended after both.
                queryFilter = addHeaderFilters(reportQueryParam, queryFilter);
                queryFilter = addUserDimPermissionFilters(reportQueryParam, queryFilter);

                ORM orm = ORM.create();
                // For example, with a limit of 100000 and 100001 matching rows, the query stops
                // here and the message shows the limit.
                if (orm.count("count_id", querySummaryDTO.getSummaryEntityNum(), queryFilter) > dataSetCacheMaxRows) {
                    String errorMessage = String.format(ResManager.loadKDString("当前查询的数据量超过系统限制（单次查询支持最大行数：%1$s），请缩小查询范围后重试。",
                            "FAFDataQueryReviewListPlugin_2", "fi-psa-formplugin"), dataSetCacheMaxRows);
                    throw new KDBizException(errorMessage);
                }

                String periodNumber = querySummaryDTO.getPeriodDim().getNumber();
                String orgDimNum = querySummaryDTO.getOrgDim().getNumber();
                // Only ids are selected; query later loads the full columns for each batch of 1000
                // ids.
                DataSet dataSet = orm.queryDataSet("query_batch", querySummaryDTO.getSummaryEntityNum(),
                        "id"
                        , queryFilter
                        , periodNumber + " desc," + orgDimNum);

                IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
                // Batches hold 1000 ids each, and at most 100000 rows are kept in the cache.
                byBatchInfo.setCountPerBatch(1000);
                byBatchInfo.setMaxRowCountCached(100000);
                return dataSet;
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
            return null;
        }
    }

    /**
     * 判断是否查询CK汇总表
     *
     * @return 模型数据库类型为ClickHouse时返回true
     */
    private boolean isQueryCKSummary() {
        return DataBaseType.ClickHouse == modelReportColumn.getModelBusinessDynamic().getDataBaseType();
    }

    /**
     * 检查是否已合并CK汇总表
     *
     * @param queryQFilter ，查询参数
     */
    private void checkCKSummaryMerged(QFilter queryQFilter) {
        // Models on any other database type skip the check completely.
        if (isQueryCKSummary()) {
            String summaryTableNum = modelReportColumn.getModelBusinessDynamic().getTableNumber();
            List<String> groupFields = modelReportColumn.getAnalysisModelDimension().getDimensionNumberList();
            // The task gets the summary table number, the period filter and the model's dimension
            // numbers as group fields.
            Future<OptimizeCKSummaryTableTask.Result> futureResult = ckTaskThreadPool.submit(
                    new OptimizeCKSummaryTableTask(summaryTableNum, queryQFilter, groupFields));
            String errorMessage = ResManager.loadKDString("分析模型正在执行汇总，请稍后再试。", "FAFDataQueryReviewListPlugin_9", "fi-psa-formplugin");
            try {
                // The call waits at most 10 seconds; a timeout, a null result or an unsuccessful
                // result all end as a ReportQueryException carrying the "model is summarizing"
                // message.
                OptimizeCKSummaryTableTask.Result optimizeResult = futureResult.get(10, TimeUnit.SECONDS);
                if (optimizeResult == null || !optimizeResult.isSuccess()) {
                    throw new ReportQueryException(errorMessage);
                }
            } catch (Exception e) {
                // 合并过程中，报错
                throw new ReportQueryException(e, errorMessage);
            }
        }
    }

    /**
     * Builds the same filters as queryBatchBy but runs no row count check and returns every
     * matching row at once; summary-range rows are ordered by org only.
     */
    public DataSet queryAll(ReportQueryParam reportQueryParam) {
        try {
            init(reportQueryParam);
            checkCKSummaryMerged(getPeriodQueryFilter());
            List<String> selectFieldList = buildSelectFields();
            String selectFields = String.join(",", selectFieldList);

            QFilter[] queryFilter = getQueryFilter();
            queryFilter = addHeaderFilters(reportQueryParam, queryFilter);
            queryFilter = addUserDimPermissionFilters(reportQueryParam, queryFilter);

            ORM orm = ORM.create();
            DataSet dataSet = null;
            // In the source range, summary rows and source detail rows are merged and regrouped,
            // not read from the summary table alone.
            if (DataRangeEnum.SOURCE.getCode().equals(querySummaryDTO.getDataRange())) {
                dataSet = querySourceSummary(selectFields, queryFilter);
            } else {
                String orgDimNumber = querySummaryDTO.getOrgDim().getNumber();
                dataSet = orm.queryDataSet("query_all",querySummaryDTO.getSummaryEntityNum(), selectFields
                        , queryFilter, orgDimNumber);
            }

            return processReportQueryDataSetForDisplay(dataSet);
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
            return null;
        }
    }

    /**
     * 处理分析模型的源数据汇总，通过过滤条件对源数据明细、汇总表查询并汇总
     *
     * @param selectFields 查询字段
     * @param queryFilter  查询过滤条件
     * @return 返回按本模型的汇总表的维度进行汇总的数据
     */
    private DataSet querySourceSummary(String selectFields, QFilter[] queryFilter) {
        // Both tables are read with the same select list, so their row metas match for the union.
        // Summary rows take the filters as given; detail rows are also limited to the source data
        // status. The union is grouped by all model dimension numbers and each group is reduced by
        // SummarySourceDetailGroupFunction with the summary row meta and the model measures. A
        // summary row and a detail row with the same org and period therefore come out as one
        // output row.
        ModelBusinessDynamic analysisModelTable = modelReportColumn.getModelBusinessDynamic();
        // 源数据表
        String detailEntityNum = analysisModelTable.getTableNumber_d();
        // 汇总表
        String summaryEntityNum = analysisModelTable.getTableNumber();
        // 汇总表：无需数据状态过滤
        QFilter[] summaryQFilters = queryFilter;
        // 源数据：需要添加数据状态过滤
        QFilter sourceDataQFilter = new QFilter("datastatus", "=", Long.parseLong(DataStatusEnum.SOURCE.getCode()));
        // addAll returns a new array, so the summary filters shared with queryFilter do not get
        // the status condition.
        QFilter[] detailQFilters = ArrayUtils.addAll(queryFilter, new QFilter[]{sourceDataQFilter});

        // 查询汇总数据和明细数据
        DataSet summaryDataSet = QueryServiceHelper.queryDataSet("query_summary",summaryEntityNum, selectFields, summaryQFilters, null);
        DataSet detailDataSet = QueryServiceHelper.queryDataSet("query_detail",detailEntityNum, selectFields, detailQFilters, null);

        // 合并后按维度分组汇总
        String[] groupFields = modelReportColumn.getAnalysisModelDimension().getDimensionNumberList().toArray(new String[0]);
        // The group fields are the full dimension list, so two rows fall into the same group only
        // when all of their dimension values are equal.
        return summaryDataSet.union(detailDataSet).groupBy(groupFields).reduceGroup(
                new SummarySourceDetailGroupFunction(summaryDataSet.getRowMeta(), modelReportColumn.getAnalysisModelMeasure()));
    }

    /**
     * 添加表头过滤条件
     *
     * @param reportQueryParam 过滤来源
     * @param qFilterArr       list宿主
     * @return 新的过滤数组
     */
    private QFilter[] addHeaderFilters(ReportQueryParam reportQueryParam, QFilter[] qFilterArr) {
        // getColumns is passed so header filters refer to the cached report columns; this requires
        // init to have run.
        List<QFilter> qFilters = ReportViewHelper.getHeadFilters(reportQueryParam, getColumns());
        qFilters.addAll(Arrays.asList(qFilterArr));
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * 添加用户数据权限过滤
     *
     * @param reportQueryParam 过滤来源
     * @param qFilterArr       list宿主
     * @return 新的过滤数组
     */
    private QFilter[] addUserDimPermissionFilters(ReportQueryParam reportQueryParam, QFilter[] qFilterArr) {
        // Works on a copy of the incoming filters, and each restricted dimension adds one filter.
        // When both the in and not-in lists are set, the two filters are ANDed. For example, in
        // {1,2} with notDiff true gives (dim in 1,2) OR dim = default, while notDiff false gives
        // (dim in 1,2) AND dim != default.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.addAll(Arrays.asList(qFilterArr));
        AnalysisModelDimension analysisModelDimension = modelReportColumn.getAnalysisModelDimension();
        Long currentUserId = RequestContext.get().getCurrUserId();
        // The analysis system id is taken from the "anasystem" filter field and scopes the
        // permission lookup.
        Long sysPk = reportQueryParam.getFilter().getLong("anasystem");
        UserDimMemPermission userDimMemPermission = DimMemPermissionServiceHelper.queryAllDimPerm(currentUserId, sysPk);
        // undefine为true时，表示没有数据权限限制
        if (userDimMemPermission != null && !userDimMemPermission.getUndefine()) {
            for (Map.Entry<String, DimMemPermission> dimMemPermissionEntry : userDimMemPermission.getPermissions().entrySet()) {
                String keyDimNumber = dimMemPermissionEntry.getKey();
                DimMemPermission valueUserDimPermission = dimMemPermissionEntry.getValue();

                // 不是模型包含的维度，不处理
                if (!analysisModelDimension.getDimensionMap().containsKey(keyDimNumber)) {
                    continue;
                }
                // 权限中设置了所有，不限制
                if (valueUserDimPermission.getAll()) {
                    continue;
                }

                // 包含(白名单)
                QFilter permissionQFilter = null;
                if (!CollectionUtils.isEmpty(valueUserDimPermission.getIn())) {
                    permissionQFilter = new QFilter(keyDimNumber, "in", valueUserDimPermission.getIn());
                }
                // 排除(黑名单)
                if (!CollectionUtils.isEmpty(valueUserDimPermission.getNotIn())) {
                    QFilter notInQFilter = new QFilter(keyDimNumber, "not in", valueUserDimPermission.getNotIn());
                    permissionQFilter = permissionQFilter == null ? notInQFilter : permissionQFilter.and(notInQFilter);
                }

                // 获取模型维度
                Dimension dimension = analysisModelDimension.getDimensionMap().get(keyDimNumber);
                // 是否包含维度默认值
                if (Objects.isNull(permissionQFilter)) {
                    if (valueUserDimPermission.getNotDiff()){
                        qFilters.add(new QFilter(keyDimNumber, "=", dimension.getDimDefaultPKValue()));
                    } else {
                        qFilters.add(new QFilter(keyDimNumber, "!=", dimension.getDimDefaultPKValue()));
                    }
                    continue;
                }
                // notDiff true widens the member filter with OR on the default value; false
                // narrows it with AND on not-default.
                if (valueUserDimPermission.getNotDiff()) {
                    qFilters.add(permissionQFilter.or(new QFilter(keyDimNumber, "=", dimension.getDimDefaultPKValue())));
                } else {
                    qFilters.add(permissionQFilter.and(new QFilter(keyDimNumber, "!=", dimension.getDimDefaultPKValue())));
                }
            }
        }
        // The full filter list is logged as JSON at info level on every call.
        logger.info("数据汇总查询取数插件FAFDataQueryReviewListPlugin-过滤条件filter:[{}]", JSON.toJSONString(qFilters));
        return qFilters.toArray(new QFilter[0]);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> allColumns) throws Throwable {
        // The passed-in column list is ignored; the cached plugin columns are returned.
        return getColumns();
    }

    /**
     * Column order is the review link column, id, collectstatus, dimension columns, ordinary
     * measures and, outside the source range, calculated measures. The columns read
     * querySummaryDTO and modelReportColumn, so init must run before the first call.
     */
    public List<AbstractReportColumn> getColumns() {
        try {
            if (allColumns != null) {
                return allColumns;
            }
            allColumns = new ArrayList<>();

            allColumns.add(ReportColumnHelper.createTextColumn("field_review_detail", ResManager.loadKDString("联查", "FAFDataQueryReviewListPlugin_0", "fi-psa-formplugin"), true, false));
            allColumns.add(ReportColumnHelper.createTextColumn("id", "id", false, true));
            allColumns.add(ReportColumnHelper.createTextColumn("collectstatus", "collectstatus", false, true));
            allColumns.addAll(modelReportColumn.createDimensionColumn(querySummaryDTO.isShowNumber(), true));

            allColumns.addAll(modelReportColumn.createMeasureColumn(Measure::isOrdMeasure, false, true));
            // Calculated measures are left out in the source range, where rows come from the
            // merged summary and detail data.
            if (!DataRangeEnum.SOURCE.getCode().equals(querySummaryDTO.getDataRange())) {
                allColumns.addAll(modelReportColumn.createMeasureColumn(Measure::isCalcMeasure, false, true));
            }

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
        return allColumns;
    }

    private DataSet processReportQueryDataSetForDisplay(DataSet dataSet) {
        // The map function is built from the incoming row meta, and every query path sends its
        // result through this step.
        dataSet = dataSet.map(new FAFReportQueryReviewDetailMapFunction(dataSet.getRowMeta()));
        return dataSet;
    }

    /**
     * Filters are added in this order: period, custom filters, org, account and the common filter.
     * There is no org filter when the "org" item is absent; an empty selection falls back to the
     * user's permitted orgs unless the user holds permission on all orgs.
     */
    private QFilter[] getQueryFilter() {
        FilterInfo filterInfo = querySummaryDTO.getFilterInfo();

        List<QFilter> queryFilters = new ArrayList<>();
        // 时间期间
        queryFilters.add(getPeriodQueryFilter());

        // 动态过滤
        queryFilters.addAll(querySummaryDTO.getCustomFilter());

        // 组织过滤，未选组织时按有权限的组织过滤
        Dimension orgDim = querySummaryDTO.getOrgDim();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org");
        if (orgItem != null) {
            DynamicObjectCollection orgDys = (DynamicObjectCollection) orgItem.getValue();
            if (!CollectionUtils.isEmpty(orgDys)) {
                queryFilters.add(new QFilter(orgDim.getNumber(), "in", orgDys.stream().map(org -> org.getLong("id")).collect(Collectors.toList())));
            } else {
                // Org permission is checked for the psa_data_query form in the psa app.
                OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("psa_data_query", "psa");
                if (!permOrgResult.hasAllOrgPerm()) {
                    queryFilters.add(new QFilter(orgDim.getNumber(), "in", permOrgResult.getPermOrgs()));
                }
            }
        }
        // 科目过滤
        Set<Long> accountIds = new HashSet<>(16);
        QFilter accountQFilter = null;
        AnalysisModelDimension analysisModelDimension = modelReportColumn.getAnalysisModelDimension();
        Dimension accountDim = analysisModelDimension.getAccountDim();
        FilterItemInfo accountItem = filterInfo.getFilterItem("accountstorage");
        if (accountDim != null && accountItem != null) {
            // The value is a comma-separated id string, e.g. "101,102" becomes {101, 102}; a
            // non-numeric part throws NumberFormatException.
            String accountIdStr = (String) accountItem.getValue();
            if (StringUtils.isNotEmpty(accountIdStr)) {
                accountIds.addAll(Arrays.stream(accountIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList()));
                accountQFilter = new QFilter(accountDim.getNumber(), "in", accountIds);
            }
        }
        // 科目受版本控制时，按所选科目的masterid过滤
        if (accountQFilter != null && this.isShouldBeVersioned(accountDim)) {
            Set<Long> accountMasterIds = this.getMasterIdsOfAccount(accountIds);
            QFilter accountVersionQFilter = new QFilter(String.format("%s.masterid", accountDim.getNumber()), "in", accountMasterIds);
            queryFilters.add(accountVersionQFilter);
        } else if (accountQFilter != null) {
            queryFilters.add(accountQFilter);
        }

        // 通用过滤
        Map<String, QFilter> commFilterMap = filterInfo.getCommFilter();
        if (!CollectionUtils.isEmpty(commFilterMap)) {
            // Only the common filter stored under the summary table number is used; entries under
            // other keys are ignored.
            QFilter commFilter = commFilterMap.get(modelReportColumn.getModelBusinessDynamic().getTableNumber());
            if (commFilter != null) {
                queryFilters.add(commFilter);
            }
        }

        return queryFilters.toArray(new QFilter[0]);
    }

    /**
     * 科目是否受版本控制
     *
     * @param accountDim 科目维度
     * @return 维度来源为bd_accountview时返回true
     */
    private boolean isShouldBeVersioned(Dimension accountDim) {
        // Only accounts whose dimension source entity is bd_accountview are treated as versioned.
        if (accountDim != null && "bd_accountview".equals(accountDim.getSrcEntityNum())) {
            return true;
        }
        return false;
    }

    /**
     * 获取已受版本控制的科目
     *
     * @param accountIds 科目id
     * @return 科目的master id
     */
    private Set<Long> getMasterIdsOfAccount(Set<Long> accountIds) {
        // Duplicate masterids collapse in the set, ids missing from bd_accountview add nothing,
        // and try-with-resources closes the dataset.
        Set<Long> accountMasterIds = new HashSet<>(accountIds.size());
        QFilter accountIdQFilter = new QFilter("id", "in", accountIds);
        try (DataSet dataSet = ORM.create().queryDataSet("query_account", "bd_accountview", "id,masterid", accountIdQFilter.toArray(), null)) {
            for (Row row : dataSet) {
                accountMasterIds.add(row.getLong("masterid"));
            }
        }
        return accountMasterIds;
    }

    /**
     * Returns null when the filter holds no period or date values.
     */
    private QFilter getPeriodQueryFilter() {
        FilterInfo filterInfo = querySummaryDTO.getFilterInfo();

        // 多期间过滤
        Dimension periodDim = querySummaryDTO.getPeriodDim();
        String periodDimNum = periodDim.getNumber();
        DimensionTypeEnum dimensionType = periodDim.getDimensionType();
        QFilter periodQFilter = null;
        switch (dimensionType) {
            case DATABASE:
            case PERIOD:
            case ASSISTANTDATA:
                // For base data, period and assistant data types, the filter item key comes from
                // DataQueryReviewFormPlugin.getPeriodFieldNumber.
                String periodFieldNumber = DataQueryReviewFormPlugin.getPeriodFieldNumber(periodDim);
                FilterItemInfo periodItem = filterInfo.getFilterItem(periodFieldNumber);
                if (periodItem != null) {
                    Object periodObject = periodItem.getValue();
                    if (periodObject != null) {
                        // A multi-select value arrives as a collection and a single value as one
                        // DynamicObject; both become a list of ids.
                        List<Long> periodIds = (periodObject instanceof DynamicObjectCollection) ?
                                ((DynamicObjectCollection) periodObject).stream().map(t -> t.getLong("id")).collect(Collectors.toList()) :
                                Collections.singletonList(((DynamicObject) periodObject).getLong("id"));
                        periodQFilter = QFilterHelper.andConcat(periodQFilter, new QFilter(periodDimNum, "in", periodIds));
                    }
                }
                break;
            case DATE:
                FilterItemInfo startDateItem = filterInfo.getFilterItem("startdate");
                if (startDateItem != null) {
                    Date startDate = (Date) startDateItem.getValue();
                    if (startDate != null) {
                        periodQFilter = QFilterHelper.andConcat(periodQFilter,
                                new QFilter(periodDimNum, ">=", startDate));
                    }
                }
                FilterItemInfo endDateItem = filterInfo.getFilterItem("enddate");
                if (endDateItem != null) {
                    Date endDate = (Date) endDateItem.getValue();
                    if (endDate != null) {
                        periodQFilter = QFilterHelper.andConcat(periodQFilter,
                                new QFilter(periodDimNum, "<", DateUtil.getNextDay(endDate, 1)));
                    }
                }
                break;
            default:
                // Any other period dimension type stops the query with an error.
                throw new KDBizException(ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间。", "FAFDataQueryReviewListPlugin_1", "fi-psa-formplugin"));
        }

        return periodQFilter;
    }

    /**
     * id and collectstatus come first, matching the hidden columns in getColumns, then dimension
     * fields (numbers when shownumber is set) and then measure fields.
     */
    private List<String> buildSelectFields() {
        List<String> fields = new ArrayList<>(16);

        fields.add("id");
        fields.add("collectstatus");

        fields.addAll(modelReportColumn.buildSelectDimFields(querySummaryDTO.isShowNumber()));

        fields.addAll(modelReportColumn.buildSelectMeaFields(false));

        return fields;
    }
}
