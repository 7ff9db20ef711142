/*
 * Dialog that edits a date-range tag field. It opens by splitting the encoded range into startdate
 * and enddate. On OK it packs both dates back into an FAFDateRange and returns the encoded range
 * as the value and its display text as the text.
 */
package kd.fi.psa.formplugin.bservice.conf;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;
import kd.fi.psa.formplugin.dialog.SetValueAbstractDialogPlugin;

public class DateRangeDialogEdit extends SetValueAbstractDialogPlugin {
    public static final String FORMID = "psa_daterangedialog";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TagTextFiledData data = getTagTextFiledData();
        // An empty value leaves both date fields blank.
        if (StringUtils.isNotEmpty(data.getValue())) {
            FAFDateRange dateRange = new FAFDateRange(data.getValue());
            getModel().setValue("startdate",dateRange.getStartDate());
            getModel().setValue("enddate",dateRange.getEndDate());
        }
    }

    @Override
    protected void btnOk() {
        // Either date is null if left blank; both are passed to FAFDateRange as they are.
        Date startdate = (Date) getModel().getValue("startdate");
        Date enddate = (Date) getModel().getValue("enddate");

        FAFDateRange dateRange = new FAFDateRange(startdate, enddate);
        TagTextFiledData data = getTagTextFiledData();
        data.setText(dateRange.getShowText());
        data.setValue(dateRange.getDateRange());

        getView().returnDataToParent(data);
        getView().close();
    }

}
