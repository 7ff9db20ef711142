/*
 * Drives the value-tree analysis report form, which is keyed on the chosen value-tree schema. From
 * the schema's index model it decides which period input to show (period, analysis period or date
 * range). It also builds the filter grid from the model's table, using the dimensions that are
 * neither organisation nor period, each limited to "equals". It narrows the period lookup and the
 * grid's lookups by each dimension's type filter. Changing the schema clears the period inputs and
 * rebuilds the visibility and the grid. Custom control events are handed to IndexTreeSchema.
 */
package kd.fi.psa.formplugin.valuetree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.data.ModelBusinessDynamic;
import kd.fi.psa.common.diagnosis.data.indexmodel.IMDimension;
import kd.fi.psa.common.diagnosis.data.indexmodel.IndexModelDimension;
import kd.fi.psa.common.diagnosis.enums.DimensionTypeEnum;
import kd.fi.psa.common.diagnosis.model.Dimension;
import kd.fi.psa.common.util.ModelTableHelper;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;
import kd.fi.psa.formplugin.valuetree.helper.IndexTreeSchema;

/**
 * 价值树页面
 *
 */
public class IBAValueTreeAnalysisPlugin extends AbstractReportFormPlugin
		implements BeforeF7SelectListener, BeforeFilterF7SelectListener {

	private static final Log logger = LogFactory.getLog(IBAValueTreeAnalysisPlugin.class);
	/**
	 * Control key of the dimension filter grid; it is shown, hidden, reset and rebuilt throughout
	 * this plugin.
	 */
	private static final String KEY_FILTERGRID = "filtergridap";
	public static final String CUSTOM_CONTROL = "customcontrolap";

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final BasedataEdit schema = (BasedataEdit) this.getView().getControl("valuetreeschema");
		schema.addBeforeF7SelectListener(this);
		final BasedataEdit org = (BasedataEdit) this.getView().getControl("org");
		org.addBeforeF7SelectListener(this);
		final BasedataEdit period = (BasedataEdit) this.getView().getControl("period");
		period.addBeforeF7SelectListener(this);
		final BasedataEdit paPeriod = (BasedataEdit) this.getView().getControl("paperiod");
		paPeriod.addBeforeF7SelectListener(this);
		// The grid's lookups arrive at the BeforeFilterF7SelectEvent overload, not at the
		// field-level one.
		final FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRID);
		filterGrid.addBeforeF7SelectListener(this);
	}

	@Override
	public void customEvent(final CustomEventArgs e) {
		super.customEvent(e);
		try {
			// A new IndexTreeSchema is built over the custom control for each event, so no state
			// is kept between events here.
			final IndexTreeSchema indexTreeSchema = IndexTreeSchema.build(this.getView(), CUSTOM_CONTROL);
			indexTreeSchema.executeActionEvent(e.getEventArgs());
		} catch (final Exception exception) {
			// The stack trace is logged, but only the message reaches the user.
			logger.info("[fi-psa-IBAValueTreeAnalysisPlugin: customEvent]:" + Arrays.toString(exception.getStackTrace()));
			throw new KDBizException(exception.getMessage());
		}
	}

	@Override
	public void beforeBindData(final EventObject evt) {
		super.beforeBindData(evt);
		try {
			// 设置价值树方案
			final Long valueTreeSchema = (Long) this.getView().getFormShowParameter()
					.getCustomParam("valuetreeschema");
			// A schema passed in by the opener is preselected; an absent or zero id leaves the
			// field as it was.
			if ((valueTreeSchema != null) && !valueTreeSchema.equals(0L)) {
				this.getModel().setValue("valuetreeschema", valueTreeSchema);
			}
			// Runs even with no schema, in which case the grid is reset to empty.
			this.initFilterGrid();
		} catch (final Exception e) {
			PluginExceptionHelper.showExceptionTip(e, this.getView());
		}
	}

	@Override
	public void afterBindData(final EventObject evt) {
		super.afterBindData(evt);
		try {
			// 设置字段显示
			this.setQueryControlVisible();
		} catch (final Exception e) {
			PluginExceptionHelper.showExceptionTip(e, this.getView());
		}
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		try {
			final Object valueTreeSchema = this.getModel().getValue("valuetreeschema");
			// Period, organisation and analysis-period lookups depend on the schema's model, so
			// they are cancelled until a schema is chosen.
			if ((valueTreeSchema == null)
					&& ("period".equals(fieldKey) || "org".equals(fieldKey) || "paperiod".equals(fieldKey))) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择价值树方案。",
						"IBAValueTreeAnalysisPlugin_2", "fi-psa-formplugin"));
				evt.setCancel(true);
				return;
			}
			if ("period".equals(fieldKey) || "paperiod".equals(fieldKey)) {
				// Zero means that the schema has no index model or that no schema object is set.
				long indexModelId = getIndexModelId();
				if (indexModelId == 0L) {
					this.getView().showTipNotification(ResManager.loadKDString("价值树方案对应的指标模型不存在。",
							"IBAValueTreeAnalysisPlugin_3", "fi-psa-formplugin"));
					evt.setCancel(true);
				} else {
					final IndexModelDimension analysisModelDimension = getIndexModelDimensionByModelId(indexModelId);
					QFilter qfilter = null;
					Dimension dimension = analysisModelDimension.getPeriodDim();
					String periodFieldNumber = getPeriodFieldNumber(dimension);
					// Only period dimensions sourced from bd_period or psa_analysisperiod are
					// narrowed. For example, if the dimension's typefield names a field and
					// group_id is 5, only rows whose field equals 5 are offered.
					if ("bd_period".equals(periodFieldNumber) || "psa_analysisperiod".equals(periodFieldNumber)) {
						DynamicObject dimensionDy = dimension.getDimensionDy();
						String typeField = dimensionDy.getString("typefield");
						Object groupId = dimensionDy.get("group_id");
						if (StringUtils.isNotEmpty(typeField) && groupId != null) {
							qfilter = new QFilter(typeField, "=", groupId);
						}
					}
					if (qfilter != null) {
						evt.getCustomQFilters().add(qfilter);
					}
				}
			}
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, getView());
		}
	}

	private void setQueryControlVisible() {
		final IReportView view = this.getView();
		long modelId = getIndexModelId();
		// Model id 0 falls through to the else branch: the grid is cleared and only the plain
		// period field is shown.
		if (modelId != 0L) {
			final IndexModelDimension analysisModelDimension = getIndexModelDimensionByModelId(modelId);
			Dimension dimension = analysisModelDimension.getPeriodDim();
			final DimensionTypeEnum dimensionType = dimension.getDimensionType();
			switch (dimensionType) {
				case DATABASE:
				case PERIOD:
				case ASSISTANTDATA:
					String periodFieldNumber = getPeriodFieldNumber(dimension);
					// Example: a source entity of bd_period shows "period"; psa_analysisperiod, or
					// a null source, shows "paperiod".
					final String fieldNumber = "bd_period".equals(periodFieldNumber) ? "period" : "paperiod";
					view.setVisible(Boolean.TRUE, fieldNumber);
					// Hides the date range and whichever period field was not chosen, so exactly
					// one period input stays visible.
					view.setVisible(Boolean.FALSE, new String[]{"daterange", "bd_period".equals(periodFieldNumber) ? "paperiod" : "period"});
					break;
				case DATE:
					view.setVisible(Boolean.TRUE, "daterange");
					view.setVisible(Boolean.FALSE, new String[]{"period", "paperiod"});
					break;
				default:
					// Any other type of the required period dimension is refused with a business
					// exception.
					throw new KDBizException(
							ResManager.loadKDString(
									"模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间。",
									"IBAValueTreeAnalysisPlugin_1",
									"fi-psa-formplugin"));
			}
			initFilterGrid();
			view.setVisible(Boolean.TRUE, KEY_FILTERGRID);
		} else {
			clearFilterGrid();
			view.setVisible(Boolean.TRUE, "period");
			view.setVisible(Boolean.FALSE, new String[]{"daterange", "paperiod", KEY_FILTERGRID});
		}
	}

	/**
	 * Empties the grid's entity, columns and condition, then hides it, so no filter from an
	 * earlier model remains.
	 */
	private void clearFilterGrid() {
		final FilterGrid filterGrid = (FilterGrid) getControl(KEY_FILTERGRID);
		filterGrid.setEntityNumber(null);
		filterGrid.setFilterColumns(new ArrayList<>(0));
		filterGrid.SetValue(new FilterCondition());
		this.getView().updateView(KEY_FILTERGRID);
		this.getView().setVisible(Boolean.FALSE, KEY_FILTERGRID);
	}

	/**
	 * 获取期间维度字段标识
	 * @param periodDim 期间维度
	 * @return 基础资料类维度的来源实体标识，其他类型返回 null
	 */
	public String getPeriodFieldNumber(final Dimension periodDim) {
		String periodFieldNumber = null;
		// Only database-type dimensions carry a source entity; all other types yield null, which
		// the callers treat as "not bd_period".
		if (periodDim.getDimensionType().isDataBaseType()) {
			periodFieldNumber = periodDim.getSrcEntityNum();
		}
		return periodFieldNumber;
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs args) {
		super.propertyChanged(args);
		String fieldKey = args.getProperty().getName();
		try {
			if ("valuetreeschema".equals(fieldKey)) {
				// The period inputs belong to the previous schema's model, so they are cleared
				// before the visibility and the grid are recomputed.
				getModel().setValue("period", null);
				getModel().setValue("paperiod", null);
				getModel().setValue("startdate", null);
				getModel().setValue("enddate", null);
				setQueryControlVisible();
			}
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, getView());
		}
	}

	public long getIndexModelId() {
		long modelId = 0;
		// The schema field holds a loaded object once set; anything else, including null, gives 0.
		if (this.getModel().getValue("valuetreeschema") instanceof DynamicObject) {
			final DynamicObject schemaObj = (DynamicObject) this.getModel().getValue("valuetreeschema");
			modelId = schemaObj.getLong("indexmodel_id");
		}
		return modelId;
	}

	/**
	 * 根据所选指标模型，设置过滤表格
	 */
	private void initFilterGrid() {
		DynamicObject model = null;
		long modelId = getIndexModelId();
		if (modelId != 0) {
			model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "psa_indexmodel");
		}
		// With no model, or a model that cannot be loaded from cache, the grid is reset and
		// nothing else is built.
		if (model == null) {
			// 重置分录
			final FilterGrid filterGrid = (FilterGrid) this.getControl(KEY_FILTERGRID);
			filterGrid.setEntityNumber(null);
			filterGrid.setFilterColumns(new ArrayList<>(1));
			filterGrid.SetValue(new FilterCondition());
			this.getView().updateView(KEY_FILTERGRID);
			return;
		}
		final ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(model);
		// Without a created data table there are no columns to offer, so the grid is reset after
		// the tip.
		if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该模型还没有数据表，请先建表。", "IBAValueTreeAnalysisPlugin_0", "fi-psa-formplugin"));
			// 重置分录
			final FilterGrid filterGrid = (FilterGrid) this.getControl(KEY_FILTERGRID);
			filterGrid.setEntityNumber(null);
			filterGrid.setFilterColumns(new ArrayList<>(1));
			filterGrid.SetValue(new FilterCondition());
			this.getView().updateView(KEY_FILTERGRID);
			return;
		}

		final String entityNum = modelBusinessDynamic.getTableNumber();
		final IndexModelDimension indexModelDimension = getIndexModelDimension(model);

		// 除组织、期间维度外的维度标识作为可过滤字段
		List<String> filterFieldKeys = new ArrayList<>(indexModelDimension.getDimensionMap().size());
		for (IMDimension imDimension : indexModelDimension.getDimensionMap().values()) {

			// Organisation and period are set through their own fields, so they are left out of
			// the grid.
			if (DimensionNecessityEnum.ORG == imDimension.getNecessity() ||
					DimensionNecessityEnum.PERIOD == imDimension.getNecessity()) {
				continue;
			}

			final Dimension dimension = imDimension.getDimension();
			filterFieldKeys.add(dimension.getNumber());
		}
		final FilterGrid filterGrid = (FilterGrid) this.getControl(KEY_FILTERGRID);
		filterGrid.setEntityNumber(entityNum);

		final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNum);
		final List<Map<String, Object>> filterColumns = this.getEntityTypeUtil().getFilterColumns(entityType);
		final List<Map<String, Object>> collect = filterColumns.stream()
				.filter(map -> {
					String fieldName = (String) map.get("fieldName");
					if (fieldName == null) {
						return false;
					}
					int dotIndex = fieldName.indexOf('.');
					// Compares only the part before the first dot, e.g. "customer.number" matches
					// the dimension number "customer".
					String key = (dotIndex > -1) ? fieldName.substring(0, dotIndex) : fieldName;
					return filterFieldKeys.contains(key);
				})
				.peek(map -> {
					CompareTypeDto equalsType = new CompareTypeDto(CompareTypeEnum.EQUAL.getId(),
							new LocaleString(ResManager.loadKDString("等于",
									"IBAValueTreeAnalysisPlugin_4", "fi-psa-formplugin")),
							true,
							"",
							0,
							0,
							false,
							false,
							false,
							false);
					// 是否显示
					equalsType.setVisible(true);
					// Replaces the column's compare types, so each dimension can only be filtered
					// with "equals".
					map.put("compareTypes", Collections.singletonList(equalsType));
				})
				.collect(Collectors.toList());
		filterGrid.setFilterColumns(collect);
		this.getView().updateView(KEY_FILTERGRID);
	}

	protected EntityTypeUtil getEntityTypeUtil() {
		return new EntityTypeUtil();
	}

	protected IndexModelDimension getIndexModelDimension(final DynamicObject model) {
		return new IndexModelDimension(model);
	}

	protected IndexModelDimension getIndexModelDimensionByModelId(long modelId) {
		return new IndexModelDimension(Long.valueOf(modelId));
	}

	/**
	 * filtergrid 过滤取过滤维度
	 */
	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
		final QFilter qFilter = getFieldQFilter(evt.getFieldName());
		if (qFilter != null) {
			evt.addCustomQFilter(qFilter);
		}
	}

	public QFilter getFieldQFilter(String fieldName) {
		try {
			// The dimension number is the part before the first dot; a name without a dot makes
			// substring throw, which the catch turns into a tip and a null result.
			String dimensionNumber = fieldName.substring(0, fieldName.indexOf("."));

			// Rebuilt from the current schema's model on every lookup, so it follows schema
			// changes.
			final IndexModelDimension indexModelDimension = getIndexModelDimensionByModelId(this.getIndexModelId());
			LinkedHashMap<String, IMDimension> dimensionMap = indexModelDimension.getDimensionMap();

			if (dimensionMap == null) {
				return null;
			}
			IMDimension imDimension = dimensionMap.get(dimensionNumber);

			if (imDimension == null) {
				return null;
			}

			final Dimension dimension = imDimension.getDimension();
			// Each dimension provides its own type filter; null leaves the lookup unrestricted.
			return dimension.buildTypeQFilter();
		} catch (Exception ex) {
			this.getView().showTipNotification(ex.getMessage());
			return null;
		}
	}
}
