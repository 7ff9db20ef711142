/*
 * Runs the data supplementary page: a left card list of analysis models, searchable by model and
 * system name or number, and a container that embeds the list of the selected model's data table.
 * Creating the page fills the cards and clicks the first one. Each row click checks the user's
 * permitted organizations, validates the model, and shows the list filtered on importbatch and
 * those organizations. The embedded list's page id is cached so that the list can be closed when a
 * later click fails.
 */
package kd.fi.psa.formplugin.system;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.business.base.designer.SupplementaryPermissionServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

import org.apache.commons.lang3.StringUtils;

/**
 *  数据补录
 *  支持根据分析体系搜索模型，点击模型Flexpanel引入数据补录列表
 */
public class DataSupplementaryFormPlugin extends AbstractFormPlugin implements SearchEnterListener,
		RowClickEventListener {

	@Override
	public void initialize() {
		super.initialize();
		CardEntry cardEntry = this.getControl("entryentity");
		cardEntry.addRowClickListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A null search text loads every model matched by the base filter.
		refreshLeftGuideList(null);
		if((getModel().getEntryRowCount("entryentity") == 0)){
			getView().showTipNotification(ResManager.loadKDString("未发现已创建数据表的分析模型，请前往“分析体系-分析模型”中创建。",
					"DataSupplementaryFormPlugin_2","fi-psa-formplugin",new Object[0] ));
		}else{
			CardEntry cardEntry = this.getControl("entryentity");
			// Selecting and clicking row 0 in code runs entryRowClick, so the first model's list
			// appears without user action.
			cardEntry.selectRows(0, true);
			cardEntry.entryRowClick(0);
		}
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		String analysisSysName = searchEnterEvent.getText();
		this.refreshLeftGuideList(analysisSysName);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if("entryentity".equals(key)){
			showModelListForm();
		}
	}

	private void showModelListForm(){
		try {
			Set<Long> permOrgs = SupplementaryPermissionServiceHelper
					.getImportDataToModelAllPermOrgs(getView());
			// A null set adds no organization filter below, while an empty set means the user has
			// no permitted organization, so nothing is shown.
			if(permOrgs != null && permOrgs.isEmpty()){
				//用户没有权限
				getView().showTipNotification(ResManager.loadKDString("您没有数据补录的查询权限，请联系管理员添加权限。",
										"DataSupplementaryFormPlugin_1","fi-psa-formplugin",new Object[0] ));
				return;
			}

			int entryIndex = getModel().getEntryCurrentRowIndex("entryentity");
			Long modelId = (Long)getModel().getValue("modelid", entryIndex);
			ModelBusinessDynamic businessDynamic = ModelBusinessDynamic.create(modelId);
			// If validation throws, the catch below shows the message and closes any list still
			// shown for a previous model.
			businessDynamic.validToUse();

			ListShowParameter lsp = new ListShowParameter();
			// The embedded list shows the model's data table entity inside this page's listflex
			// container.
			lsp.setBillFormId(businessDynamic.getTableNumber_d());
			lsp.setFormId("bos_list");
			lsp.getOpenStyle().setShowType(ShowType.InContainer);
			lsp.getOpenStyle().setTargetKey("listflex");
			List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
			qFilters.add(new QFilter("importbatch","!=", " "));
			if(permOrgs != null){
				// The organization field name comes from the model, so the same filter works for
				// data tables whose organization fields differ.
				qFilters.add(new QFilter(businessDynamic.getOrgNumber(),"in",permOrgs));
			}
			getView().showForm(lsp);
			// The page id is cached so that a later failure can find and close this embedded view.
			getPageCache().put("listFlexPageId", lsp.getPageId());
		} catch (Exception ex) {
			LogFactory.getLog(DataSupplementaryFormPlugin.class).error("showModelListForm", ex);

			getView().showErrorNotification(ex.getMessage());
			// Closing the old embedded list after a failed switch keeps the previous model's data
			// from staying in the container; sendFormAction pushes the close to the client.
			String listFlexPageId = getPageCache().get("listFlexPageId");
			if(listFlexPageId != null){
				IFormView listFlexView = getView().getView(listFlexPageId);
				if(listFlexView != null){
					listFlexView.invokeOperation("close");
					getView().sendFormAction(listFlexView);
				}
			}
		}
	}
	private void refreshLeftGuideList(String searchText){
		QFilter qFilter = ModelBusinessServiceHelper.getAllModelQFilter(null);
		if(StringUtils.isNotEmpty(searchText)){
			// The text becomes a contains pattern, for example "cost" becomes "%cost%". It is ORed
			// across model and system names and numbers, then ANDed with the base model filter.
			String likeStr = String.format("%%%s%%", searchText);
			QFilter likeOr = new QFilter("name", "like", likeStr)
					.or("number", "like", likeStr)
					.or("analysis_system.name", "like", likeStr)
					.or("analysis_system.number", "like", likeStr);
			qFilter.and(likeOr);
		}

		IDataModel model = getModel();
		IFormView view = getView();
		// Sorting by system id, then model id, both descending, keeps the cards of one system next
		// to each other.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(
				"data_supplement_list",
				"psa_analysismodel",
				"id,name,analysis_system.id,analysis_system.name",
				qFilter.toArray(),
				"analysis_system.id desc, id desc")){
			// The entry is cleared inside beginInit and endInit, so a new search fully replaces
			// the cards; updateView then redraws them.
			model.beginInit();
			model.deleteEntryData("entryentity");
			for(Row row : dataSet){
				int entryIndex = model.createNewEntryRow("entryentity");
				model.setValue("systemid", row.get("analysis_system.id"), entryIndex);
				model.setValue("systemname", row.get("analysis_system.name"), entryIndex);
				model.setValue("modelid", row.get("id"), entryIndex);
				model.setValue("modelname", row.get("name"), entryIndex);
			}
			model.endInit();
			view.updateView("entryentity");
		}
	}


}
