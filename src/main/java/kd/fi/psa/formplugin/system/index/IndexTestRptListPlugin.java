/*
 * Backs the trial calculation report of an index. query builds the index from the report
 * parameters, commits the calculation, keeps the index, the result row metadata and the hyperlink
 * flag in fields, and returns up to 2000 rows from the cached result set. getColumns then turns
 * each result field into a report column, using those fields. So query must run before getColumns
 * on the same instance, or the fields are still null.
 */
package kd.fi.psa.formplugin.system.index;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.common.base.bservice.BusinessCRCondition;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;

/**
 * 指标试计算
 */
public class IndexTestRptListPlugin extends AbstractReportListDataPlugin{
	
	private static final String ALGO_KEY = IndexTestRptListPlugin.class.getName();
	
	private FAFIndex fasindex;

	private RowMeta rowMeta;

	private boolean isSupportHyperLink;

	/**
	 * Sets all three instance fields that getColumns reads, and adds the built index to the
	 * returned map under "fasindex".
	 */
	public Map<String, Object> queryCalculteResult(final ReportQueryParam queryParam) {

		this.fasindex = FAFIndexBusinessHelper.buildFasIndex(queryParam);

		// The result map must carry "rowMeta" and "cacheId", which this class reads back.
		Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(fasindex, 20);

		this.rowMeta = (RowMeta) commit.get("rowMeta");

		commit.put("fasindex", fasindex);

		this.isSupportHyperLink = isSupportHyperLink((Long) this.fasindex.getPkValue());

		return commit;
	}

	@Override
	public DataSet query(final ReportQueryParam queryParam, final Object selectedObj) throws Throwable{		
		try {		
			Map<String, Object> map = this.queryCalculteResult(queryParam);
			
			String chacheId = (String) map.get("cacheId");
			CachedDataSet cacheDataSet = Algo.getCacheDataSet(chacheId);
			// The cached result is turned into a fresh DataSet, and only rows 0 to 1999 are
			// returned.
			DataSet dataset = cacheDataSet.toDataSet(Algo.create(ALGO_KEY), false);			
			return dataset.limit(0, 2000);
		} catch (AlgoException ex) {
			throw new KDBizException(ResManager.loadKDString("计算结果集失效，请重试。","FAFIndexTestRptListPlugin_0",
					"fi-psa-formplugin",new Object[0]));
		} catch (Exception ex) {
			LogFactory.getLog(this.getClass()).error("[faf]index,calc", ex);
			String message= ex.getMessage();
			// A trailing full-width period is dropped, so "计算失败。" becomes "计算失败" before
			// rethrowing.
			if (message != null && message.endsWith("。")) {
				message = message.substring(0, message.length()-1);
			}
			throw new KDBizException(message);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<AbstractReportColumn> getColumns(final List<AbstractReportColumn> columns) throws Throwable {
		try {
			int fieldCount = this.rowMeta.getFieldCount();
			List<DynamicObject> dimensions = this.fasindex.getDimensions();
			// Dimensions are keyed by number; two dimensions sharing a number make toMap throw,
			// which ends in the catch below.
			Map<String, DynamicObject> dimensionMap = dimensions.stream()
					.collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), o -> o));
			
			Map<String, FAFIndex> allIndexMap = this.fasindex.getAllIndexMap();
			
			for(int i = 0; i < fieldCount; i++) {
				Field field = this.rowMeta.getField(i);
				String fieldName = field.getName();
				String sqlType = field.getDataType().getSql();
				
				String caption = field.getAlias();
						
				ReportColumn column;
				// Numeric fields and any field starting with "_" get a numeric column; a "_" field
				// that is not BigDecimal is typed as integer.
				if ("BigDecimal".equals(sqlType) || "Integer".equals(sqlType) || fieldName.startsWith("_")) {
					column = new ReportColumn();
					column.setFieldKey(fieldName);

					if ("BigDecimal".equals(sqlType)) {
						column.setFieldType("decimal");
					} else {
						column.setFieldType("integer");
					}

					//自定义显示比较字段的caption
					String comparisonFieldCaption = FAFComparisonEnum.getCaption(this.fasindex.getIndexName(), fieldName);
					int precision;
					// A field with a comparison caption uses the main index's scale; only the C_00
					// field can become a hyperlink, and only when isSupportHyperLink returned
					// true.
					if (comparisonFieldCaption != null) {
						if(FAFComparisonEnum.C_00.getFieldName().equals(fieldName) && this.isSupportHyperLink){  //题注 支持超链接
							column.setHyperlink(true);
						}
						precision = this.fasindex.getScale();
						caption = comparisonFieldCaption;
					} else {
						FAFIndex index = allIndexMap.get(field.getName());
						String endfix = "";
						// For a field named with a comparison prefix followed by X, index X is
						// looked up and the prefix's description is appended to its name. If
						// several prefixes match, the last one in enum order wins.
						for(FAFComparisonMetaEnum cmeta : FAFComparisonMetaEnum.values()) {
							boolean comparison = fieldName.startsWith(cmeta.getPrefix());
							if(comparison) {
								index = allIndexMap.get(fieldName.substring(cmeta.getPrefix().length()));
								endfix = cmeta.getDescription();
							}
						}
						
						if (index != null) {
							caption = index.getIndexName() + endfix;
							precision = index.getScale();
						} else {
							// Fields naming no known index keep their alias as caption and take
							// the main index's scale.
							precision = this.fasindex.getScale();
						}
					}					
					
					column.setScale(precision);
					column.setZeroShow(true);
				} else {
					column = new ReportColumn();
					column.setFieldKey(field.getName());
					column.setFieldType("text");
					
					// Text fields that match no dimension stay plain text columns captioned by
					// their alias.
					DynamicObject dimension = dimensionMap.get(fieldName);
					if (dimension != null) {
						caption = dimension.getString("name");
						
						String dimensiontype = dimension.getString("dimensiontype");
						if(FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
							column.setFieldType("basedata");
							// For a database dimension, the column's base data entity is the
							// number of the dimension's source object.
							column.setEntityId(dimension.getDynamicObject("dimensionsource").getString("number"));
						}else if(FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
							column.setFieldType("basedata");
							column.setEntityId("bos_assistantdata_detail");
						}else if(FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
							column.setFieldType("date");
						}else if(FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
							// An enum dimension replaces the text column with a combo column whose
							// items come from the dimension, set on both the column and its
							// property.
							ComboReportColumn comboColumn  = new ComboReportColumn();
							comboColumn.setFieldKey(field.getName());
							comboColumn.setFieldType("combofield");
							comboColumn.setComboShowStyle(ComboPropShowStyle.Title.getValue());
							Dimension dim = Dimension.create(dimension.getPkValue());
							List<ValueMapItem> comboItems = (List<ValueMapItem>) dim.getComboItems();
							comboColumn.setComboItems(comboItems);
							ComboProp property = new ComboProp();
							property.setName(fieldName);
							property.setComboItems(comboItems);
							comboColumn.setFieldProperty(property);
							column = comboColumn;
						}
						
					}
				}
				column.setCaption(new LocaleString(caption));

				// When the index includes process data, the column whose key equals the index
				// number is hidden.
				if (this.fasindex.isIncludeProcess() && Objects.equals(this.fasindex.getIndexNumber(), column.getFieldKey())) {
					column.setHide(true);
				}
				columns.add(column);				
			}
			return super.getColumns(columns);
		} catch (Exception ex) {
			throw FAFUtils.bizExption(ex);
		}
	}

	/**
	 * The C_00 hyperlink is allowed only when all three hold: the index is an EIndex, its CR
	 * condition has no expression, and its source model type is "0".
	 */
	private boolean isSupportHyperLink(Long fasIndexId) {
		Index index = BusinessDynamicFactory.createIndex(fasIndexId);
		if (!(index instanceof EIndex)) {
			return false;
		}
		EIndex eIndex = (EIndex)index;
		BusinessCRCondition condition = eIndex.getCRCondition();
		if (condition != null && StringUtils.isNotEmpty(condition.getExpression())) {
			return false;
		}

		IndexSourceModel model = eIndex.getModel();
		if (model == null || !"0".equals(model.getModelType())) {
			return false;
		}
		return true;
	}
}
