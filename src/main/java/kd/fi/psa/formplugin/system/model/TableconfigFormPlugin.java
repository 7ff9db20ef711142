/*
 * Runs a modal dialog where the user confirms a number and name for a data table of an analysis
 * model. openBy passes the model id and proposed number and name as custom parameters and
 * registers a close callback under a fixed action id. When the dialog opens, it fills in the two
 * fields and validates them at once, so a bad proposal is flagged immediately. On OK it validates
 * again and then loads the model, creates and saves the table. It returns "success" to the caller
 * and closes; on any failure it logs the error and keeps the dialog open.
 */
package kd.fi.psa.formplugin.system.model;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.common.FAFUtils;

public class TableconfigFormPlugin extends AbstractFormPlugin {
	/**
	 * This action id travels in the CloseCallBack, so the caller can recognize this dialog's
	 * return value in its closed callback.
	 */
	public static final String closecallback = "actionid_psa_tableconfig";

	private static final Log logger = LogFactory.getLog(TableconfigFormPlugin.class);

	public static void openBy(AbstractFormPlugin plugin, String modelPkId, String tablenumber, Object tablename) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("psa_tableconfig");
		fsp.setCustomParam("modelid", modelPkId);
		fsp.setCustomParam("tablenumber", tablenumber);
		fsp.setCustomParam("tablename", tablename);
		fsp.setCloseCallBack(new CloseCallBack(plugin, closecallback));
		plugin.getView().showForm(fsp);
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = getView();
		FormShowParameter fsp = view.getFormShowParameter();

		this.getModel().setValue("number", fsp.getCustomParam("tablenumber"));
		this.getModel().setValue("name", fsp.getCustomParam("tablename"));

		// The result is ignored here; the call only shows a tip early, and createTable checks
		// again before doing anything.
		valid();
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.equals("btnok")) {
			createTable();
		}
	}

	/**
	 * Checks stop at the first failure with one tip: non-empty number, at most 14 characters, only
	 * [0-9a-z_], no "_d" suffix, then a non-empty name of at most 19 characters. For example,
	 * "Sales" fails the pattern, and "sales_d" passes the first checks but fails on the suffix.
	 */
	private boolean valid() {

		String number = (String) this.getModel().getValue("number");
		if (StringUtils.isEmpty(number)) {
			// An empty number fails with the same tip as a number that breaks the pattern.
			this.getView().showTipNotification(
					ResManager.loadKDString("编号只能包含小写字母、数字和下划线，且字符数应小于等于14，请重新输入。",
							"FAFTableconfigFormPlugin_5", "fi-psa-formplugin"));
			return false;
		}

		if (number.length() > 14) {

			this.getView().showTipNotification(ResManager.loadKDString("数据表编号长度超过14个字符，请手动修改。",
					"FAFTableconfigFormPlugin_7", "fi-psa-formplugin"));
			return false;

		}
		if (!number.matches("[0-9a-z_]*")) {
			this.getView().showTipNotification(
					ResManager.loadKDString("编号只能包含小写字母、数字和下划线，且字符数应小于等于14，请重新输入。",
							"FAFTableconfigFormPlugin_5", "fi-psa-formplugin"));
			return false;
		}

		if (number.endsWith("_d")) {
			this.getView().showTipNotification(
					ResManager.loadKDString("“数据表编号”不能以“_d”结尾，请重新输入。", "FAFTableconfigFormPlugin_10", "fi-psa-formplugin"));
			return false;

		}

		String name = (String) this.getModel().getValue("name");
		if (StringUtils.isEmpty(name) || name.length() > 19) {
			this.getView().showTipNotification(
					ResManager.loadKDString("表名称长度需要小于19，请重新输入。", "FAFTableconfigFormPlugin_8", "fi-psa-formplugin"));
			return false;
		}

		return true;
	}

	private void createTable() {
		if (!valid()) {
			return;
		}
		String modelId;
		try {
			modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
			// The model id arrives as a string; a non-numeric value throws NumberFormatException,
			// which the catch below reports.
			DynamicObject dynamicObject = BusinessDataServiceHelper
					.loadSingle(Long.valueOf(Long.parseLong(modelId)), "psa_analysismodel");
			ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(dynamicObject);

			dynamic.setTableNumber((String) this.getModel().getValue("number"));
			dynamic.setTableName((String) this.getModel().getValue("name"));
			// The table is created before saveChange, so an exception in createTable skips the
			// save and leaves the model unchanged.
			dynamic.createTable();
			dynamic.saveChange();

			getView().returnDataToParent("success");
			getView().close();
		} catch (Exception ex) {
			// The parent receives no return data on failure because returnDataToParent is only
			// reached after every step succeeds.
			logger.error("[faf][plugin] createtable", ex);
			getView().showErrorNotification(FAFUtils.getExceptionTipMessage(ex));
		}
	}
}
