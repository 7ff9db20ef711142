/*
 * Backs the value-tree schema list. It fills the index-model filter with the enabled models of the
 * analysis system chosen in the list filter, and it limits the model lookup in the same way. It
 * routes the opening of schemas: a new or copied schema opens the definition form as a modal,
 * while an existing one opens the schema form. Close callbacks then chain between the definition
 * modal and a main-tab schema page, and the list refreshes at the end. Submit is blocked unless
 * exactly one row is chosen and its indicator value-tree relations are filled in.
 */
package kd.fi.psa.formplugin.valuetree;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 价值树方案列表插件
 */
public class IBAIndexTreeSchemaListPlugin extends AbstractListPlugin {

	@Override
	public void filterContainerInit(final FilterContainerInitArgs args) {
		// Any failure here, such as a non-numeric system id, is rethrown as a business exception.
		try {
			final ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
			Long currentSystemId = null;
			if (controlFilters != null) {
				final List<Object> systemFilterValues = controlFilters.getFilter("anasystem.id");
				// Only the first value of the analysis-system filter is used; an empty or blank
				// value leaves the id null, and the model combo is then left untouched.
				if (!CollectionUtils.isEmpty(systemFilterValues) && StringUtils.isNotBlank(systemFilterValues.get(0))) {
					currentSystemId = Long.parseLong(systemFilterValues.get(0).toString());
				}
			}
			this.initAnalysisModelFilter(args, currentSystemId);
		} catch (final Exception exception) {
			// Prefers the cause's message, so the user sees the underlying error rather than a
			// wrapper's text.
			final String errorMessage = (exception.getCause() != null) ? exception.getCause().getMessage()
					: exception.getMessage();
			throw new KDBizException(errorMessage);
		}
	}

	/**
	 * 初始化指标模型过滤条件
	 *
	 * @param args        filterContainerInitArgs
	 * @param anaSystemId currentAnaSystem
	 * @return defaultModelId
	 */
	private String initAnalysisModelFilter(final FilterContainerInitArgs args, final Long anaSystemId) {
		String defaultModelId = null;
		if (anaSystemId != null) {
			// Only enabled models ("enable" = "1") of the selected analysis system become combo
			// choices.
			final QFilter systemFilter = new QFilter("system.id", "=", anaSystemId).and("enable", "=", "1");
			final DynamicObjectCollection anaModelDys = QueryServiceHelper.query("psa_indexmodel", "id,name",
					new QFilter[]{systemFilter});
			final FilterColumn modelColumn = args.getFilterColumn("indexmodel.number");
			if (modelColumn != null) {
				// 指标模型下拉项
				List<ComboItem> modelComboItems = new ArrayList<>(1);
				// With no matching models the column still receives an empty list, which clears
				// any earlier choices.
				if (!CollectionUtils.isEmpty(anaModelDys)) {
					modelComboItems = anaModelDys.stream().map(model -> {
						final ComboItem item = new ComboItem();
						item.setCaption(new LocaleString(model.getString("name")));
						// The combo value is the model id as a string, e.g. id 1001 becomes
						// "1001", with the model name as its caption.
						item.setValue(String.valueOf(model.getLong("id")));
						item.setItemVisible(true);
						return item;
					}).collect(Collectors.toList());
				}
				modelColumn.setDefaultValue(defaultModelId);
				this.setComboItems(modelColumn, modelComboItems);
			}
		}
		return defaultModelId;
	}

	@Override
	public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		try {
			if ("indexmodel.id".equals(args.getFieldName())) {
				final ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
				// 按列表过滤中选中的分析体系限定可选的指标模型
				if (controlFilters != null) {
					final List<Object> systemFilterValues = controlFilters.getFilter("anasystem.id");
					// Without a chosen analysis system the lookup is cancelled, because models
					// cannot be narrowed down.
					if (CollectionUtils.isEmpty(systemFilterValues) || StringUtils.isBlank(systemFilterValues.get(0))) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请选择分析体系。", "IBAIndexTreeSchemaListPlugin_0", "fi-psa-formplugin"));
						args.setCancel(true);
						return;
					} else {
						// Limits the lookup to enabled models of the single system id taken from
						// the list filter.
						args.getQfilters().add(new QFilter("system.id", "in",
								Long.valueOf(Long.parseLong(systemFilterValues.get(0).toString()))).and("enable", "=", "1"));
					}
				}
			}
		} catch (final NumberFormatException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 过滤条件设置
	 *
	 * @param filterColumn 过滤字段
	 * @param comboItemList 过滤条件
	 */
	private void setComboItems(final FilterColumn filterColumn, final List<ComboItem> comboItemList) {
		// Only scheme and common filter columns accept combo items; any other column type is left
		// unchanged.
		if (filterColumn instanceof SchemeFilterColumn) {
			((SchemeFilterColumn) filterColumn).setComboItems(comboItemList);
		} else if (filterColumn instanceof CommonFilterColumn) {
			((CommonFilterColumn) filterColumn).setComboItems(comboItemList);
		}
	}

	/**
	 * 打开价值树方案时，按新增、复制或修改设置打开方式与回调
	 */
	@Override
	public void beforeShowBill(final BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		if ("psa_valuetreeschema".equals(e.getParameter().getFormId())) {
			// 新增或复制时以模态窗口打开定义页
			final Boolean isCopy = (e.getParameter().getCustomParam("iscopy") == null) ? Boolean.FALSE
					: (Boolean) e.getParameter().getCustomParam("iscopy");
			final Object pkId = e.getParameter().getPkId();
			// An existing schema that is not being copied opens in its normal form, and its close
			// is routed through "openModal"; new and copied schemas are redirected to the
			// definition form as a modal.
			if (pkId != null && !isCopy) {
				e.getParameter().setCloseCallBack(new CloseCallBack(this, "openModal"));
			} else {
				final OpenStyle openStyle = new OpenStyle();
				e.getParameter().setFormId("psa_valuetreeschema_def");
				openStyle.setShowType(ShowType.Modal);
				e.getParameter().setOpenStyle(openStyle);
				e.getParameter().setCloseCallBack(new CloseCallBack(this, "openMainNewTabPage"));
			}
		}
	}

	/**
	 * 列表提交操作要检验指标价值树关系字段是否配置
	 */
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate formOperate = (FormOperate) args.getSource();
		if ("submit".equals(formOperate.getOperateKey())) {
			final ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			// Submit works on exactly one schema, so an empty or multi-row selection is refused.
			if (listSelectedData.size() != 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择单条数据进行操作。", "IBAIndexTreeSchemaListPlugin_1",
								"fi-psa-formplugin"));
				args.setCancel(true);
			} else {
				final DynamicObject schema = BusinessDataServiceHelper
						.loadSingle(listSelectedData.get(0).getPrimaryKeyValue(), "psa_valuetreeschema");
				// A blank tag or an empty JSON array "[]" both mean that no indicator value-tree
				// relation is configured.
				if (StringUtils.isBlank(schema.getString("indexdatainfo_tag"))
						|| "[]".equals(schema.getString("indexdatainfo_tag"))) {
					this.getView().showTipNotification(ResManager.loadKDString("指标价值树关系不能为空。",
							"IBAIndexTreeSchemaListPlugin_2", "fi-psa-formplugin"));
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		final String actionId = closedCallBackEvent.getActionId();
		final Object result = closedCallBackEvent.getReturnData();
		// Chain step: when the schema form closes returning a non-zero id, the definition modal
		// opens for that id. When the modal closes, the "openMainNewTabPage" branch takes over.
		if ("openModal".equals(actionId) && result instanceof Long && !((Long) result).equals(0L)) {
			final BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId("psa_valuetreeschema_def");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setPkId(result);
			showParameter.setCloseCallBack(new CloseCallBack(this, "openMainNewTabPage"));
			this.getView().showForm(showParameter);
		} else if ("openMainNewTabPage".equals(actionId) && result instanceof Long && !((Long) result).equals(0L)) {
			final BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId("psa_valuetreeschema");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setPkId(result);
			showParameter.setCloseCallBack(new CloseCallBack(this, "openModal"));
			this.getView().showForm(showParameter);
		} else if ("openModal".equals(actionId) && result instanceof Boolean) {
			this.getView().updateView();
		}
	}
}
