/*
 * Supplies the columns and rows of the data query detail report. Both entry points first call
 * init, which caches a query DTO and a ModelReportColumn built from the filter that the form
 * plugin set. queryData reads the summary records by id from the model's table and the matching
 * detail records from its detail table. Both use one shared field list, padded so that the two
 * sets line up. It unions them, groups the result by the model's dimension numbers, and then maps
 * the measures.
 */
package kd.fi.psa.formplugin.system.dataquery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.dataquery.ModelDataTracer;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryDetailDTO;
import kd.fi.psa.business.base.dataquery.func.DataQueryDetailGroupFunction;
import kd.fi.psa.business.base.dataquery.func.MeasureNullToZeroMapFunction;
import kd.fi.psa.common.base.enums.DataRangeEnum;
import kd.fi.psa.common.base.enums.DataStatusEnum;
import kd.fi.psa.common.base.model.anamodel.Measure;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;
import kd.fi.psa.util.ReportColumnHelper;

public class DataQueryDetailListPlugin extends AbstractReportListDataPlugin {

	/**
	 * Built once per plugin instance in init and shared by getColumns and query, so both see the
	 * same model columns.
	 */
	private ModelReportColumn modelReportColumn;
	private FAFDataQueryDetailDTO queryDetailDTO;

	private void init(ReportQueryParam reportQueryParam) {
		FilterInfo paramFilter = reportQueryParam.getFilter();
		// Later calls keep the first DTO even if the filter changes, because init only builds when
		// a field is still null.
		if (modelReportColumn == null || queryDetailDTO == null) {
			// 分析模型Id
			long modelId = paramFilter.getLong("analysis_model");
			queryDetailDTO = new FAFDataQueryDetailDTO();
			queryDetailDTO.setModelId(modelId);
			// summaryids and detailids are passed as lists in the filter, so they are read with
			// getValue and cast rather than through a typed getter.
			queryDetailDTO.setSummaryIds((List<Long>) paramFilter.getValue("summaryids"));
			queryDetailDTO.setSubExecLogId(paramFilter.getLong("subexeclogid"));
			queryDetailDTO.setShowNumber(paramFilter.getBoolean("shownumber"));
			queryDetailDTO.setDataRange(paramFilter.getString("datarange"));
			queryDetailDTO.setDetailIds((List<Long>) paramFilter.getValue("detailids"));

			modelReportColumn = ModelReportColumn.create(modelId);
		}
	}

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		try {
			init(reportQueryParam);
			return this.queryData();
		} catch (KDBizException e) {
			PluginExceptionHelper.throwKDBizException(e);
			return null;
		}
	}

	/**
	 * 查询数据明细数据
	 */
	private DataSet queryData() {
		List<String> commonSelectFields = buildCommonSelectFields(this.queryDetailDTO.isShowNumber());

		DataSet summaryDataSet = querySummaryData(commonSelectFields);

		DataSet detailDataSet = queryDetailData(commonSelectFields);

		// 合并数据
		DataSet dataSet = summaryDataSet.union(detailDataSet);
		// Grouping on the dimension numbers alone merges summary and detail rows that share all
		// dimension values into one group for DataQueryDetailGroupFunction.
		String[] groupFields = modelReportColumn.getAnalysisModelDimension().getDimensionNumberList()
				.toArray(new String[0]);
		dataSet = dataSet.groupBy(groupFields).reduceGroup(
				new DataQueryDetailGroupFunction(dataSet.getRowMeta(), modelReportColumn.getAnalysisModelMeasure()));
		// The row meta is taken from the grouped set, not the union, because reduceGroup may
		// change the columns.
		dataSet = dataSet.map(new MeasureNullToZeroMapFunction(dataSet.getRowMeta(),
				modelReportColumn.getAnalysisModelMeasure().getOrdMeasureNumberList()));
		return dataSet;
	}

	/**
	 * 构建查询字段，包含状态、维度、度量
	 *
	 * @param showDimNumber 是否显示维度编码
	 */
	private List<String> buildCommonSelectFields(boolean showDimNumber) {
		// 准备需要查询的字段
		List<String> fields = new ArrayList<>(16);
		// id, collectstatus and datastatus come first; getColumns and the form plugin's click
		// handling read them by name.
		fields.add("id");
		// 增加更新单据状态字段
		fields.add("collectstatus");
		fields.add("datastatus");
		// 增加维度属性字段
		fields.addAll(this.modelReportColumn.buildSelectDimFields(showDimNumber));
		// 增加已启用的度量字段
		fields.addAll(this.modelReportColumn.buildSelectMeaFields(true));
		return fields;
	}

	private DataSet querySummaryData(List<String> commonSelectFields) {
		List<Long> summaryIds = this.queryDetailDTO.getSummaryIds();
		String summaryEntityNumber = this.modelReportColumn.getModelBusinessDynamic().getTableNumber();
		QFilter summaryQFilter = new QFilter("id", "in", summaryIds);

		List<String> summarySelectFields = new ArrayList<>(commonSelectFields.size());
		summarySelectFields.addAll(commonSelectFields);

		// 对于汇总数据，补齐明细数据的字段
		summarySelectFields.add("' ' as sourceformid");
		// The padding values are a blank source form id and zero ids. With these, the form
		// plugin's bill branch never opens a bill for a summary row.
		summarySelectFields.add("0 as sourcebillid");
		summarySelectFields.add("0 as subexeclogid");

		String selectFields = String.join(",", summarySelectFields);
		return QueryServiceHelper.queryDataSet("FAFDataQueryDetailListPlugin_summary", summaryEntityNumber,
				selectFields, summaryQFilter.toArray(), null);
	}

	private DataSet queryDetailData(List<String> commonSelectFields) {
		List<Long> detailIds = this.queryDetailDTO.getDetailIds();
		List<Long> summaryIds = this.queryDetailDTO.getSummaryIds();
		String dataRange = this.queryDetailDTO.getDataRange();

		String detailEntityNumber = this.modelReportColumn.getModelBusinessDynamic().getTableNumber_d();
		ModelDataTracer modelDataTracer = ModelDataTracer.create(this.modelReportColumn.getAnalysisModel());
		// The detail filter comes from the dimension values of the summary records, so detail rows
		// are matched by dimensions rather than by a foreign key.
		QFilter[] detailQFilters = modelDataTracer.buildSummaryDimQFilter(summaryIds);
		if (detailQFilters == null) {
			// 无汇总维度条件时，增加始终不成立条件，不查询明细数据
			detailQFilters = new QFilter[] {QFilter.of("1=0")};
		}

		if (DataRangeEnum.SOURCE.getCode().equals(dataRange)) {
			// 已收集
			QFilter dataStatusQFilter = new QFilter("datastatus", "=", Long.parseLong(DataStatusEnum.SOURCE.getCode()));
			detailQFilters = (QFilter[]) ArrayUtils.add(detailQFilters, dataStatusQFilter);
		}
		long subExecLogId = this.queryDetailDTO.getSubExecLogId();
		// Keeps detail rows from earlier execution logs or with none. For example, with
		// subExecLogId 50, rows with 12, 0 or null remain, while rows with 50 or 73 are excluded.
		if (subExecLogId > 0) {
			QFilter subExecLogQFilter = new QFilter("subexeclogid", "<", subExecLogId)
					.or("subexeclogid", "is null", null)
					.or("subexeclogid", "=", 0);
			detailQFilters = (QFilter[]) ArrayUtils.add(detailQFilters, subExecLogQFilter);
		}
		// An explicit detail id list further narrows the rows already matched by dimension; a null
		// or empty list adds no filter.
		if (!CollectionUtils.isEmpty(detailIds)) {
			// 增加明细过滤条件
			QFilter idsQFilter = new QFilter("id", "in", detailIds);
			detailQFilters = (QFilter[]) ArrayUtils.add(detailQFilters, idsQFilter);
		}

		List<String> detailSelectFields = new ArrayList<>(commonSelectFields.size());
		detailSelectFields.addAll(commonSelectFields);

		// 对于明细数据，增加字段
		detailSelectFields.add("sourceformid");
		detailSelectFields.add("sourcebillid");
		detailSelectFields.add("subexeclogid");

		String selectFields = String.join(",", detailSelectFields);
		// Newer execution logs come first in the detail set.
		String orderBy = String.format("%s desc", "subexeclogid");
		return QueryServiceHelper.queryDataSet("FAFDataQueryDetailListPlugin_detail", detailEntityNumber, selectFields,
				detailQFilters, orderBy);
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> allColumns = new ArrayList<>(16);
		try {
			// getColumns can run before query, so it calls init itself with the page's current
			// query param.
			init(this.getQueryParam());

			// These four columns are created in code rather than from the designer, because the
			// form plugin's click handler reads sourceformid and sourcebillid from the row data.
			allColumns.add(ReportColumnHelper.createTextColumn("id", "id", false, true));
			allColumns.add(ReportColumnHelper.createTextColumn("sourceformid",
					"sourceformid", false, true));
			allColumns.add(ReportColumnHelper.createTextColumn("sourcebillid",
					"sourcebillid", false, true));
			allColumns.add(ReportColumnHelper.createTextColumn("subexeclogid",
					"subexeclogid", false, true));

			Set<String> fixedColumnNum = new HashSet<>(4);
			fixedColumnNum.add("collectstatus");
			fixedColumnNum.add("datastatus");

			// Of the designer's columns, only collectstatus and datastatus are kept. The dimension
			// and measure columns are rebuilt below from the model.
			for (AbstractReportColumn column : columns) {
				if (column instanceof ReportColumn) {
					ReportColumn reportColumn = (ReportColumn) column;
					String columnFieldKey = reportColumn.getFieldKey();

					// 固定列指定状态，状态不受汇总影响
					if (fixedColumnNum.contains(columnFieldKey)) {
						allColumns.add(column);
					}
				}
			}

			// 维度
			allColumns.addAll(this.modelReportColumn.createDimensionColumn(this.queryDetailDTO.isShowNumber(), true));
			// 度量
			allColumns.addAll(this.modelReportColumn.createMeasureColumn(Measure::isOrdMeasure, false, true));
		}catch (Exception e){
			// A failure here is rethrown through the helper, so no partial column list is
			// returned.
			PluginExceptionHelper.throwKDBizException(e);
		}
		return super.getColumns(allColumns);
	}
}
