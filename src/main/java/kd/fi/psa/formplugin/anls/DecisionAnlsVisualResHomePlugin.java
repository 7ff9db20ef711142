/*
 * Investment and financing decision home board. It preloads the default org view and its root org,
 * shows the query settings in top labels, and reopens a modal settings form when those labels are
 * clicked. The settings form returns a map. closedCallBack copies that map into the model, redraws
 * the labels and refreshes the board.
 */
package kd.fi.psa.formplugin.anls;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.login.utils.DateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.helper.anls.TmcDataHelper;

/**
 * @description: 投融决策可视化首页
 */
public class DecisionAnlsVisualResHomePlugin extends AbstractAnlsHomePlugin {

    protected final static String LABEL_ORGVIEW = "labelorgview";
    protected final static String LABEL_QUERYDATE = "labelquerydate";
    protected final static String LABEL_CURRENCY = "labelcurrency";
    /**
     * Action id that ties the modal settings form's close event back to this page.
     */
    protected final static String TDAQUERY_CALL_BACK = "tmcqueryCallBack";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(LABEL_ORGVIEW, LABEL_QUERYDATE, LABEL_CURRENCY);
        // The labels get both click and item-click listeners, and only click is handled here.
        this.addItemClickListeners(LABEL_ORGVIEW, LABEL_QUERYDATE, LABEL_CURRENCY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The application parameter decides whether the default org-view lookup may fall back to a
        // configured default for the current user.
        boolean isEnableDefaultOrgView = TmcDataHelper.getAppBoolParameter("2MJROQZDFGEK", RequestContext.get().getOrgId(), "isenabledefaultorgview");
        long orgViewId = TmcDataHelper.getDefaultOrgViewId(RequestContext.get().getCurrUserId(), isEnableDefaultOrgView);
        // A non-positive id means no default view, and orgview is then left unset.
        if (orgViewId > 0) {
            DynamicObject orgViewDy = BusinessDataServiceHelper.loadSingleFromCache(orgViewId, "fbd_companysysviewsch");
            this.getModel().setValue("orgview", orgViewDy);
        }
        // The root org is resolved from the same id, so it follows whichever view was picked
        // above.
        Long orgId = TmcDataHelper.getRootPermOrgIdByOrgView(orgViewId);
        if (orgId > 0) {
            DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            this.getModel().setValue("org", orgDy);
        }

        // Super runs last, so the base class sees orgview and org already filled in.
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String proKey = source.getKey();
        switch (proKey){
            case LABEL_ORGVIEW:
            case LABEL_CURRENCY:
            case LABEL_QUERYDATE:
                // An empty list is passed because the modal page here ignores it.
                showQueryPage(new ArrayList<>(0));
                break;
            default:break;
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId){
            case TDAQUERY_CALL_BACK:{
                // Empty return data, for example when the modal is closed without confirming,
                // leaves all values and labels as they are.
                if(ObjectUtils.isEmpty(returnData)){

                }else{
                    // Keys match the map built by the settings form's confirm operation.
                    Map<String,Object> returnMap = (Map<String, Object>) returnData;
                    this.getModel().setValue("orgview", returnMap.get("orgview"));
                    this.getModel().setValue("org", returnMap.get("org"));
                    this.getModel().setValue("querydate", returnMap.get("querydate"));
                    this.getModel().setValue("currency", returnMap.get("currency"));
                    this.getModel().setValue("amountunit", returnMap.get("amountunit"));

                    // Labels are redrawn before the refresh, so the header already shows the new
                    // settings while data reloads.
                    setTopLabel();
                    reFresh();
                }
            }
            break;
        }
    }

    @Override
    protected void setTopLabel(){
        super.setTopLabel();
        Label label;
        DynamicObject orgview = (DynamicObject)this.getModel().getValue("orgview");
        label = (Label)this.getView().getControl(LABEL_ORGVIEW);
        // Each label falls back to an empty string when its model value is empty, so cleared
        // settings blank the label and do not fail.
        label.setText(ObjectUtils.isEmpty(orgview) ? "" : orgview.getString("name"));
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        label = (Label)this.getView().getControl("labelorg");
        label.setText(ObjectUtils.isEmpty(org) ? "" : org.getString("name"));
        Date date = (Date)this.getModel().getValue("querydate");
        label = (Label)this.getView().getControl(LABEL_QUERYDATE);
        // Dates are shown as yyyy-MM-dd with no time part.
        label.setText(ObjectUtils.isEmpty(date) ? "" : DateUtils.formatDate(date, "yyyy-MM-dd"));
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        label = (Label)this.getView().getControl(LABEL_CURRENCY);
        label.setText(ObjectUtils.isEmpty(currency) ? "" : currency.getString("name"));
    }

    @Override
    protected void showQueryPage(List<String> enableLst) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opened modal and untitled. Its result comes back only through the callback tagged above.
        showParameter.setFormId("psa_delsviewuserqueryset");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, TDAQUERY_CALL_BACK));
        this.getView().showForm(showParameter);

    }

}
