/*
 * Modal settings form for the decision board: org view, org, query date, currency and amount unit.
 * It starts from the parent view's current values. Lookups narrow org views to those the user is
 * authorized for and orgs to permitted ones. Changing the view refills the org, and changing the
 * org refills the currency. A successful confirm sends all five values back to the parent as a map
 * and closes.
 */
package kd.fi.psa.formplugin.anls;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.helper.anls.TmcDataHelper;

/**
 * @description: 查询投融决策全局视图查询参数设置表单插件
 */
public class DelsviewUserQueryEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Operation key whose success triggers the return to the parent.
     */
    private static final String CONFIRM = "confirm";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgview = (BasedataEdit)this.getView().getControl("orgview");
        // Both lookups share one handler that branches on the property name.
        orgview.addBeforeF7SelectListener(this);
        BasedataEdit org = (BasedataEdit) this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

        if(StringUtils.equals("orgview", propName)) {

            // Stays null when the authorized data set is empty, and is passed to the filter
            // unchanged.
            List<Long> authOrgViewList = null;
            DataSet orgViewDataSet = TmcDataHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
            try {
                if (!orgViewDataSet.isEmpty()) {
                    // Converts the query result into plain objects so that ids can be read per row.
                    DynamicObjectCollection dyCollection = ORM.create().toPlainDynamicObjectCollection(orgViewDataSet);
                    if (dyCollection != null) {
                        authOrgViewList = dyCollection.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
                    }
                }
            } finally {
                orgViewDataSet.close();
            }
            QFilter qFilter = new QFilter("id", "in",  authOrgViewList);
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }else if(StringUtils.equals("org", propName)){
            // 多法人 组织过滤
            DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
            // The org lookup depends on a chosen view, so without one it is cancelled and the user
            // gets a tip.
            if(EmptyUtil.isEmpty(orgView)){
                this.getView().showTipNotification(ResManager.loadKDString("组织视图为空，请先选择组织视图。","", "fi-psa-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            }else {
                // The view's number tells the org list which view scheme to show orgs from.
                listShowParameter.setCustomParam("orgViewSchemeNumber",orgView.getString("number"));
                // 用户权限过滤
                List<Long> authorizedOrgId = TmcDataHelper.getCacheUserPermission(RequestContext.get().getCurrUserId(), 
                        "tda", "tda_decisanlsresvisual_bl", "47150e89000000ac");
                // A null permission list adds no filter, so the org list is then bounded only by
                // the view scheme.
                if(authorizedOrgId != null) {
                    QFilter qFilter = new QFilter("id", "in",  authorizedOrgId);
                    listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                }

            }
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Fires for user edits and for programmatic setValue calls alike. Setting org here
        // therefore also triggers the currency default below.
        if("orgview".equals(property)){
            // 多法人，组织视图变动，组织默认回填其代表法人
            DynamicObject orgview = (DynamicObject)this.getModel().getValue("orgview");
            if(EmptyUtil.isNoEmpty(orgview)){
                Long orgViewId = orgview.getLong("id");
                Long orgId = TmcDataHelper.getRootPermOrgIdByOrgView(orgViewId);

                // Set by id; a null id clears org.
                this.getModel().setValue("org", orgId);
                if(EmptyUtil.isNoEmpty(orgId)){
                    // The page cache keeps the resolved org as a string, or removes it when none
                    // was found.
                    this.getPageCache().put("org", String.valueOf(orgId));
                }else{
                    this.getPageCache().put("org", null);
                }
            }
        }else if("org".equals(property)){
            // 多法人， 法人变动，币别默认为本位币
            if(EmptyUtil.isNoEmpty(this.getModel().getValue("org"))){
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                this.getModel().setValue("currency", TmcDataHelper.getDefaultCurrencyByOrg(org.getLong("id")));
                // The view is refreshed explicitly so the new currency shows at once.
                this.getView().updateView("currency");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a form opened from a parent is prefilled. The five keys mirror the ones returned on
        // confirm, so reopening shows the last applied settings.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            this.getModel().setValue("orgview", this.getView().getParentView().getModel().getValue("orgview"));
            this.getModel().setValue("org", this.getView().getParentView().getModel().getValue("org"));
            this.getModel().setValue("querydate", this.getView().getParentView().getModel().getValue("querydate"));
            this.getModel().setValue("currency", this.getView().getParentView().getModel().getValue("currency"));
            this.getModel().setValue("amountunit", this.getView().getParentView().getModel().getValue("amountunit"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A failed confirm keeps the form open with nothing returned.
        if (CONFIRM.equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("orgview", this.getModel().getValue("orgview"));
            returnData.put("org", this.getModel().getValue("org"));
            returnData.put("querydate", this.getModel().getValue("querydate"));
            returnData.put("currency", this.getModel().getValue("currency"));
            returnData.put("amountunit", this.getModel().getValue("amountunit"));
            // The return must happen before close so the parent's close callback receives the map.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
