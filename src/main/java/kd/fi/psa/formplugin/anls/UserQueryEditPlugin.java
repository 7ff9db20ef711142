/*
 * A dialog for choosing query conditions. On creation, it copies the organisation, period, amount
 * unit, end date and date range from the parent view. The "datefield" custom parameter decides
 * which of three date inputs is shown, and keys listed in "enableLst" are enabled. The period
 * picker is limited to hierarchical level "4". After a successful "confirm" operation, the chosen
 * values are sent back to the parent as a map and the dialog closes.
 */
package kd.fi.psa.formplugin.anls;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 用户查询单据编辑插件
 */
public class UserQueryEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Operation key that, once it succeeds, triggers returning data to the parent.
	 */
	private static final String CONFIRM = "confirm";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This is the only picker registered here, so beforeF7Select only acts on the period
		// field.
		BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("psa_analysisperiod");
		basedataEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String property = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		switch (property) {
		case "psa_analysisperiod":
			// Added to the list's filter parameters, so the period list shows only records whose
			// hierarchical value equals the string "4".
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("hierarchical", "=", "4"));
			break;
		default:
			break;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView parentView = getView().getParentView();
		// Without a parent view, the fields keep their defaults, but the datefield and enableLst
		// handling below still runs.
		if (parentView != null) {
			this.getModel().setValue("bos_org", parentView.getModel().getValue("bos_org"));
			this.getModel().setValue("psa_analysisperiod", parentView.getModel().getValue("psa_analysisperiod"));
			this.getModel().setValue("amountunit", parentView.getModel().getValue("amountunit"));
			this.getModel().setValue("enddate", parentView.getModel().getValue("enddate"));
			Date headdatestart = (Date) parentView.getModel().getValue("startdate");
			Date headdateend = (Date) parentView.getModel().getValue("enddate");
			// The parent's startdate and enddate seed rangestart and rangeend, so the range input
			// opens on the parent's current range.
			this.getModel().setValue("rangestart", headdatestart);
			this.getModel().setValue("rangeend", headdateend);
		}
		Object value = getView().getFormShowParameter().getCustomParam("datefield");
		// If datefield is missing or empty, visibility stays as designed. Any value other than
		// "enddate" or "daterange" shows the period field only.
		if (!ObjectUtils.isEmpty(value)) {
			String dateField = String.valueOf(value);
			// For example, datefield "enddate" shows only enddate, while "daterange" shows only
			// daterange. The period field is hidden in both cases.
			if ("enddate".equals(dateField)) {
				getView().setVisible(false, new String[]{"psa_analysisperiod"});
				getView().setVisible(true, new String[]{"enddate"});
				getView().setVisible(false, new String[]{"daterange"});
			} else if ("daterange".equals(dateField)) {
				getView().setVisible(false, new String[]{"psa_analysisperiod"});
				getView().setVisible(false, new String[]{"enddate"});
				getView().setVisible(true, new String[]{"daterange"});
			} else {
				getView().setVisible(true, new String[]{"psa_analysisperiod"});
				getView().setVisible(false, new String[]{"enddate"});
				getView().setVisible(false, new String[]{"daterange"});
			}
		}
		Object enableLstObj = getView().getFormShowParameter().getCustomParam("enableLst");
		// Values of any other type are ignored. The unchecked cast assumes the list holds field
		// keys as strings.
		if (enableLstObj instanceof List) {
			List<String> enableLst = (List<String>) enableLstObj;
			if (!EmptyUtil.isEmpty(enableLst)) {
				String[] stringArray = enableLst.toArray(new String[0]);
				// Every key in the list is enabled in a single call.
				getView().setEnable(Boolean.TRUE, stringArray);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (CONFIRM.equals(operateKey) && args.getOperationResult().isSuccess()) {
			Map<String, Object> returnData = new HashMap<>(16);
			returnData.put("bos_org", this.getModel().getValue("bos_org"));
			returnData.put("psa_analysisperiod", this.getModel().getValue("psa_analysisperiod"));
			returnData.put("amountunit", this.getModel().getValue("amountunit"));
			// enddate is put first and overwritten below when in date range mode.
			returnData.put("enddate", this.getModel().getValue("enddate"));
			Object value = getView().getFormShowParameter().getCustomParam("datefield");
			if (!ObjectUtils.isEmpty(value)) {
				String dateField = String.valueOf(value);
				// In date range mode, the return carries startdate from rangestart and enddate
				// from rangeend instead of the enddate field. Other modes return no startdate.
				if ("daterange".equals(dateField)) {
					returnData.put("startdate", this.getModel().getValue("rangestart"));
					returnData.put("enddate", this.getModel().getValue("rangeend"));
				}
			}
			// The data is handed to the parent before the view closes, so the parent receives the
			// map.
			getView().returnDataToParent(returnData);
			getView().close();
		}
	}
}
