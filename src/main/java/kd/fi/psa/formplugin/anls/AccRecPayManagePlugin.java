/*
 * Accounts-receivable/payable board on the shared analysis home base. It uses the end-date field
 * as its date. It locks that field on the page but makes it editable in the query page.
 */
package kd.fi.psa.formplugin.anls;

import java.util.EventObject;
import java.util.List;

public class AccRecPayManagePlugin extends AbstractAnlsHomePlugin {

	@Override
	protected String getConfigtag() {
		return "psa_anls_accrecpay_blue";
	}
	
	@Override
	protected String getDateField() {
		// 应收取结束时间
		return "enddate";
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The field is disabled after each bind, so users can only change it through the query
		// page.
		this.getView().setEnable(Boolean.FALSE, "enddate");
	}
	
	@Override
	protected void showQueryPage(List<String> enableLst) {
		// 应收款查询取结束时间
		enableLst.add("enddate");
		// The added key is passed to the base query page, which keeps it enabled.
		super.showQueryPage(enableLst);
	}
}
