/*
 * Opens the index model report psa_indexmodelrpt in a new main tab, drilled down to one index of
 * the value tree. The value tree schema and its index model are resolved from cache, and the
 * method stops with null if either is missing or the model table has not been created. The
 * incoming param is then filled with the period or date range, org, analysis system and index
 * model ids and the serialized filter condition. The whole param is handed to the report as a
 * custom parameter. buildPeriodFilter picks form fields from the type of the index model's period
 * dimension.
 */
package kd.fi.psa.formplugin.valuetree.event;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.diagnosis.index.param.OpenIndexModelEventParam;
import kd.fi.psa.business.diagnosis.index.result.ActionEventResult;
import kd.fi.psa.common.data.ModelBusinessDynamic;
import kd.fi.psa.common.diagnosis.data.indexmodel.IndexModelDimension;
import kd.fi.psa.common.diagnosis.enums.DimensionTypeEnum;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;
import kd.fi.psa.common.diagnosis.model.Dimension;
import kd.fi.psa.common.util.ModelTableHelper;

/**
 * 跳转到取数表
 *
 */
public class OpenIndexModelEventAction extends EventAction<OpenIndexModelEventParam> {


    private static final Log logger = LogFactory.getLog(OpenIndexModelEventAction.class);

    public OpenIndexModelEventAction() {
        super(IndexActionEnum.OPEN_INDEX_MODEL);
    }

    @Override
    ActionEventResult execute(IFormView view, OpenIndexModelEventParam param) {

        IDataModel model = view.getModel();
        DynamicObject schema = (DynamicObject) model.getValue("valuetreeschema");
        // The form value is replaced by the full schema record loaded by its id;
        // loadSingleFromCache gives null when no record is found.
        schema = schema == null ? null : BusinessDataServiceHelper.loadSingleFromCache(schema.getLong("id"), "psa_valuetreeschema");
        if (schema==null){
            return null;
        }

        Long indexModelId = schema.getLong("indexmodel.id");
        DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModelId, "psa_indexmodel");
        if (indexModel== null){
            return null;
        }

        ModelBusinessDynamic modelBizDynamic = ModelBusinessDynamic.create(indexModel);
        if (!ModelTableHelper.isTableCreated(modelBizDynamic)){
            return null;
        }

        // getDim is protected and may be overridden to supply different dimension info for the
        // same index model id.
        buildPeriodFilter(model, getDim(indexModelId),param);
        param.setOrgId((Long)model.getValue("org_id"));
        param.setAnalysisSystemId(schema.getLong("anasystem.id"));
        param.setIndexModelId(indexModelId);

        // 在当前过滤条件中追加指标过滤
        FilterGrid filterGrid = (FilterGrid) view.getControl("filtergridap");
        // The new row is appended to the condition object obtained from the grid state, and that
        // same condition is serialized into the param below.
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        FilterValue filterValue = new FilterValue();
        filterValue.setId(param.getId());
        filterValue.setValue(param.getName());
        // The row compares index_pk.name with EQUAL, and its single value carries the param's id
        // and name, so the report opens filtered to the clicked index.
        condition.addFilterRow(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "index_pk.name", "", "0", Collections.singletonList(filterValue)));

        param.setOriginFilterString(SerializationUtils.toJsonString(condition));

        openIndexModel(view,param);
        return ActionEventResult.success(null);
    }

    private void buildPeriodFilter(IDataModel model,IndexModelDimension dim,OpenIndexModelEventParam param) {
        Dimension dimension = dim.getPeriodDim();
        DimensionTypeEnum type = dimension.getDimensionType();
        // Dimension types without a case here leave the period and date fields of param unset.
        switch (type){
            case DATABASE:
            case PERIOD:
            //辅助资料
            case ASSISTANTDATA:{
            	// Example: a database type whose source entity is bd_period reads the period field
            	// and reports period. PERIOD, ASSISTANTDATA, or a database source other than
            	// bd_period, reads paperiod and reports period2.
            	String srcEntity = type.isDataBaseType() ? dimension.getSrcEntityNum() : null;
            	String fieldKey = "bd_period".equals(srcEntity) ? "period" : "paperiod";
                DynamicObject period = (DynamicObject) model.getValue(fieldKey);
                // With no period selected, neither the period id nor the field number is set.
                if(period != null){
                    param.setPeriodId(period.getLong("id"));
                    param.setPeriodFieldNumber("period".equals(fieldKey) ? "period" : "period2");
                }
                break;
            }
            case DATE:{
                // The dates are copied as they are, so a blank start or end date is passed on as
                // null.
                param.setStartDate((Date) model.getValue("startdate"));
                param.setEndDate((Date)model.getValue("enddate"));
                break;
            }
        }
    }

    private void openIndexModel(IFormView view, OpenIndexModelEventParam param){
        ReportShowParameter rsp = new ReportShowParameter();
        //报表Id
        rsp.setFormId("psa_indexmodelrpt");
        //打开页面样式
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rsp.setLinkQuery(true);
        // The report side must read the param under this exact key.
        rsp.getCustomParams().put("OpenIndexModelEventParam",param);
        view.showForm(rsp);
    }

    /**
     * 获取指标模型的维度信息
     */
    protected IndexModelDimension getDim(Long indexModelId) {
        return new IndexModelDimension(indexModelId);
    }

}
