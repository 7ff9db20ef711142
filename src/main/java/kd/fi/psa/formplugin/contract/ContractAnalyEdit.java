/*
 * Lets toolbar buttons on analysis bills open a related bill read-only in a new main tab:
 * viewcontract opens the contract, viewcase opens the case on psa_conlcaseanaly, and viewdispute
 * opens the dispute registration on psa_conldisputeanaly.
 */
package kd.fi.psa.formplugin.contract;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;

/**
 * 穿透分析分录
 */
public class ContractAnalyEdit extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		BillShowParameter parameter = new BillShowParameter();
		// 查看合同
		if ("viewcontract".equals(evt.getItemKey())) {
			// Case and dispute analyses hold the contract id in contractid, while other analyses
			// hold it in sourcebillid.
			String contractKey = "sourcebillid";
			if ("psa_conlcaseanaly".equals(this.getView().getEntityId())
					|| "psa_conldisputeanaly".equals(this.getView().getEntityId())) {
				contractKey = "contractid";
			}
			parameter.setFormId("mscon_contract");
			parameter.setPkId(this.getModel().getValue(contractKey));
		}
		// 查看案件
		if ("viewcase".equals(evt.getItemKey()) && "psa_conlcaseanaly".equals(this.getView().getEntityId())) {
			parameter.setFormId("conl_case");
			parameter.setPkId(this.getModel().getValue("sourcebillid"));
		}
		// 查看争议
		if ("viewdispute".equals(evt.getItemKey()) && "psa_conldisputeanaly".equals(this.getView().getEntityId())) {
			parameter.setFormId("conl_disputeregistration");
			parameter.setPkId(this.getModel().getValue("sourcebillid"));
		}

		// An item that matches no branch, or a chosen field that is empty, leaves the primary key
		// empty, so nothing opens.
		if (!ObjectUtils.isEmpty(parameter.getPkId())) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
		}

	}
}
