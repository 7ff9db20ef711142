/*
 * Customizes the index list: filter compare types, trial calculation, creation of composite
 * indexes and export. A composite create is flagged across two events through the page cache key
 * "new_tag": beforeItemClick sets or clears it, and beforeShowBill reads it, tags the new bill and
 * removes it. New bills also receive the first value of the list's "system.id" filter. Exports are
 * sorted by category, and out-of-range precisions are blanked.
 */
package kd.fi.psa.formplugin.system.index;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.psa.common.base.fas.enums.FAFIndexCategoryEnum;
import kd.fi.psa.common.base.util.FilterColumnUtil;

/**
 * 指标列表插件
 */
public class IndexList extends AbstractListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Compare types chosen by the isNotEqualCompareType predicate are hidden for the system
        // number and name filter columns only.
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(),Arrays.asList("system.number","system.name"), FilterColumnUtil::isNotEqualCompareType);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tblnew");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        if ("trialcalculate".equals(operateKey) && args.getOperationResult().isSuccess()) {
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            int selectRows = successPkIds.size();
            // Trial calculation works on one record; two or more successful ids only raise a tip,
            // and zero ids do nothing.
            if(selectRows>1){
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量试计算，请重新选择数据。","FAFIndexList_0",
                        "fi-psa-formplugin",new Object[0]));
            } else if (selectRows == 1) {
                // The report opens only when a "useOrg" value is already in the page cache;
                // otherwise the single success is silently ignored.
                if (!StringUtils.isEmpty(this.getPageCache().get("useOrg"))) {
                    Object pkValue = successPkIds.get(0);
                    IndexTestRptPlugin.openBy(this, pkValue, this.getPageCache().get("useOrg"), "ac_trialcalculate");
                }
            }
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        /**
         * 1、判断新增按钮的标识，且当点击的按钮是新增"新增合成指标"，则在缓存中标记new_tag=new_composite
         * 2、beforeShowBill事件中判断new_tag是否为new_composite，如果是，则设自定义参数为合成指标
         */
        if ("new".equals(operationKey)) {
            // Any other "new" item clears the flag, so a stale composite mark from an earlier
            // click cannot leak into a plain create.
            if ("new_composite".equals(itemKey)) {
                this.getPageCache().put("new_tag", "new_composite");
            } else {
                this.getPageCache().remove("new_tag");
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        //设置合成指标的标签
        String new_tag = this.getPageCache().get("new_tag");
        if ("new_composite".equals(new_tag)) {
            e.getParameter().setCustomParam("index_category", FAFIndexCategoryEnum.COMPOSITE.getCode());

            // The flag is removed once used, so the next bill opened is not treated as composite
            // unless the item is clicked again.
            this.getPageCache().remove("new_tag");
        }
        // Only new bills get the system id; of a multi-value filter only the first value is passed
        // on.
        if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
            ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
            List<Object> filter = controlFilters.getFilter("system.id");
            if (filter != null && !filter.isEmpty()) {
                e.getParameter().setCustomParam("system.id", String.valueOf(filter.get(0)));
            }
        }
    }

    @Override
    public void beforeQueryOfExport(final BeforeQueryOfExportEvent e) {
        super.beforeQueryOfExport(e);
        e.setOrderBys("category ASC");
    }

    // 指标精度大于10或小于0 ,导出表格时 不要进行精度展示
    public void afterQueryOfExport(final AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        List<DynamicObject> queryValueList = Arrays.stream(queryValues).collect(Collectors.toList());
        Iterator<DynamicObject> iterator = queryValueList.iterator();
        while(iterator.hasNext()){
            DynamicObject next = iterator.next();
            int precision = next.getInt("precision");
            // Valid precision is 0 to 10 inclusive; for example 12 or -1 becomes null while 10 is
            // kept.
            if(precision<0 || precision>10){
                next.set("precision", null);
            }
        }
        DynamicObject[] dynamicObjects = queryValueList.toArray(new DynamicObject[0]);
        // The rows are put back as a new array, carrying the precision changes made to the same
        // objects.
        e.setQueryValues(dynamicObjects);
    }

}
