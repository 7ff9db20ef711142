/*
 * Drives the data-supplement list for a model. It picks a default for the accounting-period filter
 * and limits organization choices to those the user may import data for. The chosen organization
 * and period filter values are recorded in the page cache under "_cache_filter_" plus the field
 * name. The "viewdata" toolbar item passes those cached values to the review form. Call order
 * matters: filterContainerInit seeds the period value, search clicks overwrite it, and itemClick
 * reads it. Each operation is checked against the supplement permission, and batch deletes carry
 * extra parameters to the backend.
 */
package kd.fi.psa.formplugin.designer.bind;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.fi.psa.business.base.designer.SupplementaryPermissionServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.formplugin.system.dataquery.DataQueryReviewFormPlugin;

/**
 * Description 模型元数据补录界面插件
 */
public class SupplementaryListPlugin extends AbstractModelMetadataListPlugin {

    //过滤条件缓存键前缀
    private static final String hyperlinkPage_key = "_cache_filter_";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A lookup list keeps its filter defaults untouched.
        if(listShowParameter.isLookUp())
            return;
        try{
            ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
            String periodNumber = modelBusinessDynamic.getPeriodNumber();
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn0 : filterColumnList) {
                // The cast expects every common filter column to be a CommonFilterColumn. Any
                // other kind throws, and the catch rethrows that as a KDBizException.
                CommonFilterColumn filterColumn = (CommonFilterColumn) filterColumn0;
                if (filterColumn.getFieldName().startsWith(periodNumber + ".")) {//找到会计期间字段
                    List<ComboItem> comboItems = filterColumn.getComboItems();
                    // A period column with no combo items gets its default cleared and is not
                    // cached.
                    if (comboItems == null || comboItems.isEmpty()) {
                        filterColumn.setDefaultValue(null);
                        continue;
                    }
                    // A default that already exists is kept, and in that case nothing is written
                    // to the cache.
                    if (!filterColumn.getDefaultValues().isEmpty()){
                        continue;
                    }
                    // The first combo item becomes the default. For items [P1, P2], the value of
                    // P1 is used.
                    String value = comboItems.get(0).getValue();
                    filterColumn.setDefaultValue(value);
                    //将数据存入缓存中
                    if (getPageCache().get( hyperlinkPage_key + filterColumn.getFieldName())==null) {
                        getPageCache().put(hyperlinkPage_key + filterColumn.getFieldName(), value);
                    }
                }
            }
        }catch (Exception e){
            // Only the message is kept; the original exception is not attached.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Unlike the analysis list, there is no lookup check here, so these filters apply in
        // lookup mode too.
        super.filterColumnSetFilter(args);
        ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();

        //期间字段处理
        String periodNumber = modelBusinessDynamic.getPeriodNumber();
        if(args.getFieldName().startsWith(periodNumber + ".")){
            QFilter periodTypeFilter = modelBusinessDynamic.getPeriodTypeFilter();
            if(periodTypeFilter!=null){
                args.addCustomQFilter(periodTypeFilter);
            }
            Object source = args.getSource();
            if(source instanceof CommonBaseDataFilterColumn){
                Object pkvalue = modelBusinessDynamic.getNowPrePeriodId();
                if(pkvalue!=null){
                    ((CommonBaseDataFilterColumn) source).setDefaultValue(String.valueOf(pkvalue));
                }
            }
            // The return means a period field never reaches the organization branch.
            return;
        }

        String orgNumber = modelBusinessDynamic.getOrgNumber();
        //组织字段处理
        if (args.getFieldName().startsWith(orgNumber + ".")) {
            /**获取补录业务数据权限方案*/
            Set<Long> permOrgs = SupplementaryPermissionServiceHelper.getImportDataToModelAllPermOrgs(this.getView());
            if(permOrgs!=null){
                args.addCustomQFilter(new QFilter("id","in",permOrgs));
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The cache is written before the base class handles the search.
        ModelBusinessDynamic mbd = getModelBusinessDynamic();
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if(currentCommonFilter!=null){
            // Only the first entry of the "FieldName" list is considered.
            String fieldName = String.valueOf(currentCommonFilter.get("FieldName").get(0));
            // The prefix has no trailing dot here, so any field name that starts with the org or
            // period number qualifies, for example "org.id" when the org number is "org".
            if(fieldName.startsWith(mbd.getOrgNumber())|| fieldName.startsWith(mbd.getPeriodNumber())){//如果是组织和会计期间
                List<Object> value = currentCommonFilter.get("Value");
                // Selected values are joined with commas, so [101, 102] becomes "101,102".
                String collect = value.stream().map(Object::toString).collect(Collectors.joining(","));
                // Stored as, for example, "_cache_filter_org.id", which is the key itemClick reads
                // back.
                getPageCache().put(hyperlinkPage_key + fieldName, collect);
            }
        }
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
        // The order is organization, then period, then any other field as a dimension. Each filter
        // is added only when it is not null.
        if(fieldName.startsWith(modelBusinessDynamic.getOrgNumber() + ".")){
            Set<Long> permOrgs = SupplementaryPermissionServiceHelper.getImportDataToModelAllPermOrgs(this.getView());
            if(permOrgs!=null){
                args.addCustomQFilter(new QFilter("id","in",permOrgs));
            }
        }
        else if(args.getFieldName().startsWith(modelBusinessDynamic.getPeriodNumber() + ".")){
            QFilter periodTypeFilter = modelBusinessDynamic.getPeriodTypeFilter();
            if(periodTypeFilter!=null){
                args.addCustomQFilter(periodTypeFilter);
            }
        }
        else {
            QFilter customQFilter = modelBusinessDynamic.getDimensionQFilter(args.getFieldName());
            if(customQFilter!=null){
                args.addCustomQFilter(customQFilter);
            }
        }
    }

    /**
     * 注册查看数据监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the "viewdata" item is registered, and the base registerListener is not called.
        this.addItemClickListeners("viewdata");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("viewdata".equals(itemKey)){
            try {
                ModelBusinessDynamic dynamic = getModelBusinessDynamic();
                // Both keys end in ".id", so only values cached for the exact "<number>.id" fields
                // are picked up.
                String orgtxt = (String) getPageCache().get(hyperlinkPage_key + dynamic.getOrgNumber()+".id");
                String periodtxt = (String) getPageCache().get(hyperlinkPage_key + dynamic.getPeriodNumber()+".id");

                List<Long> orgids;
                Long periodid;
                if (StringUtils.isNotBlank(orgtxt)) {
                    // FAFUtils.toIds parses the comma-joined organization ids. A blank cache entry
                    // leaves the list null.
                    orgids = FAFUtils.toIds(orgtxt);
                }else{
                    orgids= null;
                }
                if (StringUtils.isNotBlank(periodtxt)) {
                    // The review form takes a single period id. A comma-joined value with several
                    // periods leaves the period null, so the form opens without a period.
                    List<Long> periodids = FAFUtils.toIds(periodtxt);
                    periodid = periodids != null && periodids.size() == 1 ? periodids.get(0) : null;
                }else {
                    periodid= null;
                }

                // The review form gets the model's system key and the model key, plus the cached
                // organization and period, either of which may be null.
                // Other failures are only logged.
                FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO((Long) dynamic.getSystemPkvalue(),
                        (Long) dynamic.getPkValue());
                formDTO.setOrgIds(orgids);
                formDTO.setPeriodId(periodid);
                DataQueryReviewFormPlugin.showForm(this,formDTO);
            } catch (Exception ex) {
                // Failures are only logged; the user sees no message.
                LogFactory.getLog(SupplementaryListPlugin.class).error("[faf]list,supplementary",ex);

            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate  = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //补录权限
        boolean hasPerm = SupplementaryPermissionServiceHelper.checkPerm(this.getView(),operateKey);
        if(!hasPerm){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有数据补录的%s权限，请联系管理员添加权限。","SupplementaryListPlugin_0",
                    "fi-psa-formplugin", new Object[0]),operate.getOperateName().toString()));
            // Execution continues after the cancel, so the delete options below are still set on a
            // cancelled delete.
            args.setCancel(true);
        }
        if("delete".equals(operate.getOperateKey())){
            //批量删除，删除时记录传递参数
             operate.getOption().setVariableValue("batchop_batchsize","0");
            //记录模型id
            operate.getOption().setVariableValue("analysismodel",String.valueOf(getModelBusinessDynamic().getPkValue()));
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Each selected row adds an option named after its primary key whose value is its row
            // key. For example, pk 123 at row 0 gives option "123" = "0".
            for (ListSelectedRow selectedRow : listSelectedData) {
                //记录删除的rowkey，后台进行校验用
                operate.getOption().setVariableValue(String.valueOf(selectedRow.getPrimaryKeyValue()),String.valueOf(selectedRow.getRowKey()));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

    }


}
