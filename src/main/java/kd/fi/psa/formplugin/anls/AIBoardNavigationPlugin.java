/*
 * Hosts a sub-page inside the split-panel container and swaps it each time that sub-page closes.
 * On new data the default board navigation page is shown. Every page shown gets a close callback
 * tagged with the container key. When it closes, closedCallBack decides what comes next: the
 * default page again, a page the child returned, or nothing.
 */
package kd.fi.psa.formplugin.anls;

import java.util.EventObject;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AIBoardNavigationPlugin extends AbstractFormPlugin {

    /* 控件 */
    private static final String SPLITPANELAP = "splitpanelap";
    private static final String FLEXPANELAP1 = "flexpanelap1";
    /* 按钮 */
    private static final String BTNCLOSE = "btnclose";
    /**
     * Page-cache key whose value is forwarded to each sub-page as a custom parameter. This form
     * never writes it.
     */
    private static final String SUB_PAGE_ID = "subpageid";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Null selects the default home page inside showSplitPanel.
        showSplitPanel(null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only callbacks tagged with the split-panel key are handled; other action ids fall
        // through untouched.
        switch (actionId) {
            case SPLITPANELAP: {
                // Empty return data leaves the current sub-page in place. The close-button key
                // brings back the home page, and any other value is treated as the next page's
                // show parameter.
                if (ObjectUtils.isEmpty(returnData)) {
                } else if (BTNCLOSE.equals(returnData)) showSplitPanel(null);
                else {
                    FormShowParameter showParameter = (FormShowParameter) returnData;
                    showSplitPanel(showParameter);
                }
            }
            break;
        }
    }

    private void showSplitPanel(FormShowParameter showParameter) {
        // showParameter 为null或为空时，显示首页
        if(showParameter == null || ObjectUtils.isEmpty(showParameter)){
            showParameter = new FormShowParameter();
            showParameter.setFormId("psa_boardnavigation_bl");
        }

       // The cached value is forwarded even when it is null, so a sub-page may receive an absent
       // id.
       showParameter.setCustomParam(SUB_PAGE_ID, this.getPageCache().get(SUB_PAGE_ID));
       showParameter.getOpenStyle().setTargetKey(SPLITPANELAP);
       showParameter.getOpenStyle().setShowType(ShowType.InContainer);
       showParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
       // Re-arming the callback on every page keeps the navigation loop going, because each shown
       // page reports back when it closes.
       showParameter.setCloseCallBack(new CloseCallBack(this,SPLITPANELAP));
       this.getView().showForm(showParameter);
    }
}
