/*
 * A list plugin for psa_dataservice records that guards two operations and opens a preview. Before
 * "datasearch" it allows at most one selected row and cancels if
 * DataServiceQueryDTO.validateModelTable rejects that record. Before "copy" it cancels when the
 * linked index or analysis model exists but has no table number view. After a successful
 * datasearch it reloads the record, validates it again, and builds a query DTO. It then opens
 * psa_dataservicepreview in a new main tab with the DTO serialized to Base64, plus dimension and
 * comparison settings when the data source is "1".
 */
package kd.fi.psa.formplugin.dataservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryDTO;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryHelper;

public class DataServiceListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("datasearch".equals(operateKey)) {
            // 判断选中是否只有1条数据
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // With no selection neither branch runs, so the operation is not blocked here.
            if (listSelectedData.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持查询单一数据服务。", "FAFDataServiceListPlugin_0", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (listSelectedData.size() == 1) {
                // 检查是否有模型表配置
                Object pkValue = listSelectedData.get(0).getPrimaryKeyValue();
                DynamicObject dataService = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "psa_dataservice");
                // A false result from validateModelTable cancels the operation before it runs.
                if(!DataServiceQueryDTO.validateModelTable(dataService, this.getView())){
                    args.setCancel(true);
                }
            }
        } else if ("copy".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Object pkValue = listSelectedData.get(0).getPrimaryKeyValue();
            DynamicObject dataService = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "psa_dataservice");
            String datasource = dataService.getString("datasource");
            // Datasource "2" checks the indexmodel reference and "0" checks analysismodel. Copying
            // is blocked only when the reference is set but its tablenumberview is blank, so an
            // unset model or another datasource value passes.
            if (("2".equals(datasource) && dataService.getDynamicObject("indexmodel") != null && StringUtils.isBlank(dataService.getString("indexmodel.tablenumberview")))
                    || ("0".equals(datasource) && dataService.getDynamicObject("analysismodel") != null && StringUtils.isBlank(dataService.getString("analysismodel.tablenumberview")))) {
                // The model name shown in the message comes from the same reference that failed
                // the check.
                String name = "2".equals(datasource) ? dataService.getString("indexmodel.name") : dataService.getString("analysismodel.name");
                getView().showTipNotification(String.format(ResManager.loadKDString("复制失败，请先创建模型表：%s", "DataServiceEdit_99", "fi-psa-formplugin", new Object[]{name})));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if ("datasearch".equals(operateKey) && args.getOperationResult().isSuccess()) {
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            // Only the first successful id is used, which matches the single-row limit enforced
            // before the operation.
            Object pkValue = successPkIds.get(0);
            DynamicObject dataService = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "psa_dataservice");

            // Validation runs again on the record reloaded after the operation, and a failure
            // simply opens no preview.
            if(!DataServiceQueryDTO.validateModelTable(dataService, this.getView())){
                return;
            }

            DataServiceQueryDTO queryDTO = DataServiceQueryDTO.buildDataServiceQueryDTO(dataService);

            ReportShowParameter rsp = new ReportShowParameter();

            rsp.setFormId("psa_dataservicepreview");

            rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            if ("1".equals(queryDTO.getDataSource())) {
                Map<String, Object> customParams = rsp.getCustomParams();

                // A non-blank return value is treated as a message to show, and the preview is
                // then not opened.
                String filled = DataServiceQueryHelper.fillDimensionSetting(customParams, dataService, queryDTO.getModelOrIndexId(), true);
                if (StringUtils.isNotBlank(filled)) {
                    this.getView().showTipNotification(filled);
                    return;
                }
                String comparisontype = dataService.getString("comparisontypes");
                // Without comparisontypes the method returns silently, so no preview opens for
                // this data source.
                if (comparisontype == null) {
                    return;
                }
                customParams.put("pkValue", queryDTO.getModelOrIndexId());
                customParams.put("comparisontype", comparisontype);
                // includeProcess is passed as the string "false", not as a Boolean.
                customParams.put("includeProcess", Boolean.FALSE.toString());
            }

            // The DTO travels as a Base64 string custom parameter, so the preview form has to
            // deserialize it under the key "DataServiceQueryDTO".
            rsp.setCustomParam("DataServiceQueryDTO", SerializationUtils.serializeToBase64(queryDTO));
            getView().showForm(rsp);
        }

    }


}
