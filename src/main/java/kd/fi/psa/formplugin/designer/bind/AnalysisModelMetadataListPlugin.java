/*
 * Runs the list of an analysis model's data. Filters and F7 pickers are limited to the model's
 * period type, its dimension rules and the user's organization permissions for "psa_data_query".
 * Export is blocked unless a permission check passes. The plugin also handles detail-link
 * operations and clicks on measure-column links. Every handler reads model metadata through the
 * inherited cached getModelBusinessDynamic. When the list opens as a lookup, the column and list
 * filter hooks skip the period defaults and permission filters, and the selected-list panel is
 * hidden.
 */
package kd.fi.psa.formplugin.designer.bind;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.IndexModeSetEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryDetailDTO;
import kd.fi.psa.business.base.designer.DataPermissionQuery;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.business.base.designer.model.MeasureProp;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.util.NumberUtils;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.formplugin.system.dataquery.DataQueryDetailFormPlugin;

public class AnalysisModelMetadataListPlugin extends AbstractModelMetadataListPlugin {

    @Override
    public void setIndexMode(IndexModeSetEvent indexModeSetEvent) {
        // The index mode is set before the base class handles the event.
        indexModeSetEvent.setIndexMode(true);
        super.setIndexMode(indexModeSetEvent);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if(listShowParameter.isLookUp()){
            // In lookup mode the "f7selectedlistap" control is hidden.
            this.getView().setVisible(Boolean.FALSE,new String[]{"f7selectedlistap"});
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A lookup list returns here, before any period default or organization permission filter
        // is added.
        if(listShowParameter.isLookUp())
            return;

        ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
        String periodNumber = modelBusinessDynamic.getPeriodNumber();
        // Fields match by prefix plus a dot. If the period number is "period", both "period.id"
        // and "period.name" match, but "periodtype" does not.
        if(args.getFieldName().startsWith(periodNumber + ".")){
            QFilter periodTypeFilter = modelBusinessDynamic.getPeriodTypeFilter();
            if(periodTypeFilter!=null){
                // Limits the period choices to the model's period type. If the model gives no
                // filter, nothing is added.
                args.addCustomQFilter(periodTypeFilter);
            }
            Object source = args.getSource();

            if(source instanceof CommonBaseDataFilterColumn){
                // The column's default becomes the id from getNowPrePeriodId, as a string. When
                // that id is null the existing default stays.
                Object pkvalue = modelBusinessDynamic.getNowPrePeriodId();
                if(pkvalue!=null){
                    ((CommonBaseDataFilterColumn) source).setDefaultValue(String.valueOf(pkvalue));
                }
            }
        }

        String orgNumber = modelBusinessDynamic.getOrgNumber();
        if(args.getFieldName().startsWith(orgNumber + ".")){
            // Here the first argument is "id", while setFilter passes the model's org field name.
            // This filter therefore limits the organization values this column offers.
            QFilter orgQFilter = DataPermissionQuery.create().getOrgQFilter("id","psa_data_query");
            if(orgQFilter!=null){
                args.getCustomQFilters().add(orgQFilter);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        try{
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            if(listShowParameter.isLookUp())
                return;
            /**执行权限过滤**/
            ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();

            String orgNumber = modelBusinessDynamic.getOrgNumber();
            // Applies the organization permission filter to the list query itself, not only to a
            // filter column.
            QFilter orgQFilter = DataPermissionQuery.create().getOrgQFilter(orgNumber,"psa_data_query");
            if(orgQFilter!=null){
                e.getCustomQFilters().add(orgQFilter);
            }
        }
        catch (Exception ex){
            // Errors are shown as a notification instead of thrown, and the list loads with a
            // filter that matches no rows, since the permission filter could not be built.
            e.getCustomQFilters().add(new QFilter("id", "is null", null));
            ViewHelper.showNotification(this.getView(),"",ex);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
        // Unlike filterColumnSetFilter, this also runs in lookup mode. Period fields get the
        // period-type filter, and every other field asks the model for a dimension filter, which
        // may be null.
        if(args.getFieldName().startsWith(modelBusinessDynamic.getPeriodNumber() + ".")){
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

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        //数据汇总查询，导出控制
        if("exportlistbyselectfields".equals(operate.getOperateKey())){
            DataPermissionQuery permissionQuery = DataPermissionQuery.create();
            // The app id is set on the query object before the permission is checked.
            permissionQuery.setAppId(new String[]{"psa"});
            //数据汇总查询实体
            String formId = "psa_data_query";
            //数据汇总查询实体导出功能
            String pointId = "4730fc9f000004ae";
            boolean hasPerm = permissionQuery.checkPermission(formId, pointId);
            if(!hasPerm){
                this.getView().showErrorNotification(ResManager.loadKDString("无“数据汇总查询”的“导出”权限，请联系管理员。","DynamicModelList_0",
                        "fi-psa-formplugin", new Object[0]));
                // Cancelling stops the export after the error is shown.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try{
            String operateKey = ((FormOperate) args.getSource()).getOperateKey();
            // Only a successful linkquerydetails operation is handled; anything else is ignored.
            if("linkquerydetails".equals(operateKey) && args.getOperationResult().isSuccess()){
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                int selectRows = successPkIds.size();
                // More than one successful row shows a tip asking for a single row. Zero rows does
                // nothing.
                if(selectRows > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。","DynamicModelList_1",
                            "fi-psa-formplugin", new Object[0]));
                }
                else if (selectRows==1){
                    Object pkValue = successPkIds.get(0);
                    FAFDataQueryDetailDTO queryDetailDTO = new FAFDataQueryDetailDTO();
                    // nullToLongZero turns a null model id or primary key into 0L.
                    queryDetailDTO.setModelId(NumberUtils.nullToLongZero(this.getModelId()));
                    queryDetailDTO.setSummaryIds(Collections.singletonList(NumberUtils.nullToLongZero(pkValue)));
                    queryDetailDTO.setShowNumber(false);
                    queryDetailDTO.setDataRange("1");
                    DataQueryDetailFormPlugin.showForm(this, queryDetailDTO);
                }
            }

        }
        catch (Exception ex){
            ViewHelper.showNotification(this.getView(),"",ex);
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        try{
            String fieldName = args.getFieldName();
            ModelBusinessDynamic businessDynamic = getModelBusinessDynamic();
            ColumnProp columnProp = businessDynamic.getColumnProp(fieldName);
            // Only non-calculated measure columns are handled. For these the default link handling
            // is cancelled.
            if(columnProp instanceof MeasureProp && !((MeasureProp) columnProp).isCalc()){
                args.setCancel(true);
                BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
                ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();

                // Both casts expect Long keys. Any other type throws, and the catch below cancels
                // the click and shows the error.
                Long modelId = (Long)businessDynamic.getPkValue();
                Long primaryKeyValue = (Long) currentRow.getPrimaryKeyValue();
            }
        }
        catch (Exception ex){
            // On any failure the click is also cancelled, so no default link handling runs.
            args.setCancel(true);
            ViewHelper.showNotification(this.getView(),"",ex);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

}
