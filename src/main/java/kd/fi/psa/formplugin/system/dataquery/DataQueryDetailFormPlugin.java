/*
 * Drives the data query detail report page, which lists detail rows behind one or more summary
 * rows of an analysis model. The static showForm puts the model, summary ids and options into
 * custom params. On bind, the page triggers a search. verifyQuery copies those params into the
 * report filter, where the list data plugin reads them. processRowData clears the data status of
 * collected rows. When the user clicks a data status hyperlink, a detail row is traced to its
 * source bill, or to a consolidation trace when its source is bcm.
 */
package kd.fi.psa.formplugin.system.dataquery;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryDetailDTO;
import kd.fi.psa.common.base.enums.DataStatusEnum;
import kd.fi.psa.common.base.enums.FAFCollectStatusEnum;
import kd.fi.psa.common.base.qfilter.EntityTypeWrapper;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

public class DataQueryDetailFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

	/**
	 * Form id of this report page, used by showForm to open it.
	 */
	public static final String FORMID = "psa_data_query_d";

	// callback contants
	private static final String CALLBACK_SELECT_MEASURE = "callback_select_measure";
	private static final String DATA_REVIEW_MODEL_ID = "data_review_model_id";
	private static final String DATA_REVIEW_SUMMARY_ID = "data_review_summary_id";

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// The click listener is attached to the report list so that datastatus hyperlinks reach
		// hyperLinkClick.
		ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
		reportList.addHyperClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		try {
			ReportFilter reportFilter = (ReportFilter) getView().getControl("reportfilterap");
			// The query runs as soon as data is bound, so the report fills without the user
			// pressing search.
			reportFilter.search();
		} catch (Exception e1) {
			PluginExceptionHelper.showExceptionTip(e1, getView());
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		IReportView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();

		try {
			// The id is cast directly to Long, so a param of another type throws and ends up in
			// the catch below as a tip.
			Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
			if (analysisModelId == null || analysisModelId == 0L) {
				view.showTipNotification("analysisModelId is null");
				return false;
			}

			List<Long> summaryIds = (List<Long>) fsp.getCustomParam("summaryids");
			if (ObjectUtils.isEmpty(summaryIds)) {
				view.showTipNotification("summaryId is null");
				return false;
			}

			FilterInfo filterInfo = new FilterInfo();
			filterInfo.addFilterItem("analysis_model", analysisModelId);
			// Each custom param is passed through under the same key that
			// DataQueryDetailListPlugin.init reads. showForm never sets detailids, so on that path
			// the detailids item is null.
			filterInfo.addFilterItem("summaryids", fsp.getCustomParam("summaryids"));
			filterInfo.addFilterItem("subexeclogid", fsp.getCustomParam("subexeclogid"));
			filterInfo.addFilterItem("shownumber", fsp.getCustomParam("shownumber"));
			filterInfo.addFilterItem("datarange", fsp.getCustomParam("datarange"));
			filterInfo.addFilterItem("detailids", fsp.getCustomParam("detailids"));
			queryParam.setFilter(filterInfo);
			return true;
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, view);
			return false;
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
		String fieldName = clickEvent.getFieldName();
		try {
			DynamicObject rowData = clickEvent.getRowData();
			// Only the datastatus column has click behaviour; clicks on other hyperlink fields are
			// ignored.
			if ("datastatus".equals(fieldName)) {
				this.onDataStatusClick(rowData);
			}
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, getView());
		}
	}

	/**
	 * Sources listed here are display-only. An empty source form id or a zero bill id is handled
	 * the same way. bcm is listed so that it bypasses the bill branch and reaches its own trace
	 * branch.
	 */
	private static final Set<String> hideSourceFormIdSet = new HashSet<>();
	static {
		hideSourceFormIdSet.add("gl_balance");
		hideSourceFormIdSet.add("bcm");
		hideSourceFormIdSet.add("epm");
	}

	private void onDataStatusClick(DynamicObject rowData) {
		String collectstatus = rowData.getString("collectstatus");
		// Only rows whose collect status is DETAIL are traceable, so summary rows do nothing on
		// click.
		if (!FAFCollectStatusEnum.DETAIL.getCodeString().equals(collectstatus)) {
			return;
		}
		String dataStatus = rowData.getString("datastatus");
		if (StringUtils.isEmpty(dataStatus)) {
			return;
		}
		DataStatusEnum dataStatusEnum = DataStatusEnum.getEnum(dataStatus);
		if (DataStatusEnum.SOURCE == dataStatusEnum) {
			// 已收集的更新单据--显示源单单据
			String sourceFormId = rowData.getString("sourceformid");
			long sourceBillId = rowData.getLong("sourcebillid");
			this.openDetailSourceForm(sourceFormId, sourceBillId);
		}
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowDataCol, ReportQueryParam queryParam) {
		try {
			for (DynamicObject rowData : rowDataCol) {
				long collectStatus = rowData.getLong("collectstatus");
				// This runs before the rows are shown, so collected rows display a blank status
				// and cannot produce a traceable click.
				if (collectStatus == FAFCollectStatusEnum.COLLECT.getLongCode()){
					// 更新单据无【数据状态】数据
					rowData.set("datastatus", "");
				}
			}
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, getView());
		}
	}


	private void openDetailSourceForm(String sourceFormId, long sourceBillId) {
		// 预算与科目余额表与补录数据来源仅需展示无需点击行显示出单据
		if (StringUtils.isNotEmpty(sourceFormId) && !hideSourceFormIdSet.contains(sourceFormId)
				&& sourceBillId != 0L) {
			EntityTypeWrapper entityTypeWrapper = new EntityTypeWrapper(sourceFormId);
			// An invalid entity type and a bill that no longer exists give the same tip, so
			// showForm is only called for a bill that can be loaded.
			if (!entityTypeWrapper.isEntityTypeValid() || !QueryServiceHelper
					.exists(sourceFormId, new QFilter("id", "=", sourceBillId).toArray())) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("源数据已在系统中不存在，无法追溯。", "IBADataQueryDetailFormPlugin_0",
										"fi-psa-formplugin", new Object[0]));
				return;
			}
			// 打开单据详情
			long detailSourceModelId = 0L;
			if (detailSourceModelId == 0L) {
				// The source bill opens read-only in a new main tab.
				BillShowParameter parameter = new BillShowParameter();
				parameter.setPkId(sourceBillId);
				parameter.setFormId(sourceFormId);
				parameter.setStatus(OperationStatus.VIEW);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(parameter);
			}
		} else if (StringUtils.equals("bcm", sourceFormId)) {
            // 跳转bcm数据追溯
            Object anaModelId = this.getView().getFormShowParameter().getCustomParam("analysis_model");
            Object dataPkId = null;
            // 汇总数据id
            List<Long> summaryIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("summaryids");
            if (CollectionUtils.isEmpty(summaryIds)) {
                this.getView().showTipNotification("DataQueryDetailFormPlugin#openDetailSourceForm error! summaryIds is null");
            } else {
                // Only the first summary id is traced, even when the page was opened for several.
                dataPkId = summaryIds.get(0);
            }
            if (anaModelId == null || dataPkId == null){
                return;
            }
            Map<String, Object> bcmTraceParams = null;
            // Both values come from custom params as Long, so the casts hold for params set by
            // showForm.
            bcmTraceParams = BcmDataTraceServiceHelper.getBcmTraceParams(((Long)anaModelId), ((Long)dataPkId));
            // An empty result means the account, consolidation model or template could not be
            // resolved.
            if (bcmTraceParams == null || bcmTraceParams.isEmpty()) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("未找到对应合并报表模板，暂无法追溯。", "IBADataQueryDetailFormPlugin_99",
                                        "fi-psa-formplugin", new Object[0]));
                return;
            }
            BcmDataTraceServiceHelper.showBcmDataTraceFrom(this.getView(), bcmTraceParams);
        } else {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("预算、科目余额表和补录数据类型的源数据不支持数据追溯。",
									"IBADataQueryDetailFormPlugin_1", "fi-psa-formplugin", new Object[0]));
		}
	}

	public static void showForm(AbstractFormPlugin sourceFormPlugin, FAFDataQueryDetailDTO queryDetailDTO) {
		// A model id of 0 or empty summary ids are rejected before any page opens, because
		// verifyQuery would refuse them anyway.
		if (sourceFormPlugin == null || queryDetailDTO == null || queryDetailDTO.getModelId() == 0L
				|| ObjectUtils.isEmpty(queryDetailDTO.getSummaryIds())) {
			throw new KDBizException("show form params is invalid");
		}
		ReportShowParameter parameter = new ReportShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();
		customParams.put("analysis_model", queryDetailDTO.getModelId());
		customParams.put("summaryids", queryDetailDTO.getSummaryIds());
		customParams.put("subexeclogid", queryDetailDTO.getSubExecLogId());
		customParams.put("shownumber", queryDetailDTO.isShowNumber());
		customParams.put("datarange", queryDetailDTO.getDataRange());
		parameter.setFormId(FORMID);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		sourceFormPlugin.getView().showForm(parameter);
	}
}
