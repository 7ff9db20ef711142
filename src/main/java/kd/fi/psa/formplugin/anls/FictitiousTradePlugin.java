/*
 * False import/export trade board on the shared analysis base. It uses a date range, its own model
 * number, and a start date reset to the first of January of the current year.
 */
package kd.fi.psa.formplugin.anls;

import java.util.Date;
import java.util.EventObject;

import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;

/**
 * @description: 虚假贸易进出口前端插件
 */
public class FictitiousTradePlugin extends AbstractAnlsHomePlugin {
	
	
	@Override
    protected String getConfigtag() {
        return "psa_anls_fictitious_blue";
    }
	
	@Override
	protected String getDateField() {
		return "daterange";
	}
	
	@Override
	protected String getModelNumber() {
		return "xjmy";
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Date currentShortDate = AnlsDataServiceHelper.getCurrentShortDate();
		// getYear yields the year minus 1900, which is the form this constructor expects, so month
		// 0 and day 1 give January 1 of the same year.
		currentShortDate = new Date(currentShortDate.getYear(),0,1);
    	this.getModel().setValue("startdate", currentShortDate);
    	// Labels and the embedded board are refreshed after the start date changes, so both use
    	// the new range.
    	this.setTopLabel();
    	this.initQingBroadSrc();
	}


}
