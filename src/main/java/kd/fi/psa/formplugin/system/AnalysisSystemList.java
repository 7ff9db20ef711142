/*
 * Serves the analysis system list. Clicking the number column opens the configuration page in a
 * new tab instead of the bill. The "new" and "newbymodel" operations are replaced by a modal
 * setting form whose close callback "anaSystemEdit" opens the configuration page for the saved
 * system and refreshes the list. A delete goes ahead only when deleteValidate finds no dimension,
 * measure, model or mapping rows for any selected system. Before the standard delete runs,
 * dimensions and measures are removed in one transaction.
 */
package kd.fi.psa.formplugin.system;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.common.base.helper.FAFAnalysisModelHelper;
import kd.fi.psa.common.base.helper.FAFDimensionHelper;
import kd.fi.psa.common.base.helper.FAFMappingRelationShipDataHelper;
import kd.fi.psa.common.base.helper.FAFMeasureHelper;

/**
 * 分析体系列表插件
 *
 */
public class AnalysisSystemList extends AbstractListPlugin {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only the number hyperlink is intercepted, and only when this view is the generic list
        // form; any other field or host opens the bill as usual.
        if ("number".equals(args.getFieldName())) {
            if ("bos_list".equals(getView().getFormShowParameter().getFormId())) {
                // 点击编码，打开分析系统配置页面
                Long anaSystemId =
                    (Long)((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
                // The primary key was cast to Long, so the list entity must use a long key. It
                // reaches the configuration page as custom parameter anaSystemId.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("psa_anasystemconfig");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("anaSystemId", anaSystemId);
                getView().showForm(formShowParameter);

                // 取消打开单据
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Both operations open the same setting form modally and cancel the standard operation.
        // They differ only in bytemplate "true", which AnalysisSystemPlugin forwards to save. The
        // shared action id routes both results into closedCallBack.
        if ("new".equals(operateKey)) {
            // 以弹窗方式新增分析体系
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("psa_anasystemsetting");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "anaSystemEdit"));
            getView().showForm(billShowParameter);
            args.setCancel(true);
        } else if ("newbymodel".equals(operateKey)) {
            // 以弹窗方式按模板新增分析体系
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("psa_anasystemsetting");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCustomParam("bytemplate", "true");
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "anaSystemEdit"));
            getView().showForm(billShowParameter);
            args.setCancel(true);
        } else if ("delete".equals(operateKey)) {
            // Validation is all-or-nothing, so one blocked system cancels the delete for the whole
            // selection.
            Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
            boolean isValidated = deleteValidate(primaryKeyValues);
            if (isValidated) {
                // Dimensions are deleted before measures. An exception from either marks the
                // transaction for rollback and is not rethrown, so the operation itself is not
                // cancelled on that path.
                try (TXHandle h = TX.required()) {
                    try {
                        FAFDimensionHelper.deleteDimensionByAnaSystemIds(primaryKeyValues);
                        FAFMeasureHelper.deleteMeasureByAnaSystemIds(primaryKeyValues);
                    } catch (Exception e) {
                        h.markRollback();
                    }
                }
            } else {
                // Cancelling here stops the standard delete, so nothing is removed.
                getView().showTipNotification(ResManager
                    .loadKDString("仅允许删除只存在默认度量,维度的分析体系。", "FAFAnalysisSystemList_0", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    /**
     * 校验分析体系删除(默认度量 默认维度除外)
     */
    private boolean deleteValidate(Object[] primaryKeyValues) {
        // 维度
        DynamicObjectCollection dimensionByAnaSystem = FAFDimensionHelper.queryDimensionByAnaSystem(primaryKeyValues);
        // 度量
        DynamicObjectCollection measureByAnaSystem = FAFMeasureHelper.queryMeasureByAnaSystem(primaryKeyValues);
        // 分析模型
        DynamicObjectCollection modelByAnaSystem = FAFAnalysisModelHelper.queryModelByAnaSystem(primaryKeyValues);
        // 映射关系
        DynamicObjectCollection mappingByAnaSystem = FAFMappingRelationShipDataHelper.queryMappingByAnaSystem(primaryKeyValues);

        // Each collection is grouped by its own reference field (system, analysis_system,
        // anasystem) to get one lookup per system id. A system with no rows has no key, so get
        // returns null for it below.
        Map<Long, List<DynamicObject>> dimensionGroupedByAnaSystem = dimensionByAnaSystem.stream()
            .collect(Collectors.groupingBy(e -> e.getLong("system")));
        Map<Long, List<DynamicObject>> measureGroupedByAnaSystem = measureByAnaSystem.stream()
            .collect(Collectors.groupingBy(e -> e.getLong("system")));
        Map<Long, List<DynamicObject>> modelGroupedByAnaSystem = modelByAnaSystem.stream()
            .collect(Collectors.groupingBy(e -> e.getLong("analysis_system")));
        Map<Long, List<DynamicObject>> mappingGroupedByAnaSystem = mappingByAnaSystem.stream()
            .collect(Collectors.groupingBy(e -> e.getLong("anasystem")));

        for (Object primaryKeyValue : primaryKeyValues) {
            // Keys arrive as Object, and going through toString lets Long, Integer or String keys
            // all match the Long map keys. A non-numeric key throws NumberFormatException.
            Long pk = Long.valueOf(primaryKeyValue.toString());
            List<DynamicObject> dimensions = dimensionGroupedByAnaSystem.get(pk);
            List<DynamicObject> measures = measureGroupedByAnaSystem.get(pk);
            List<DynamicObject> models = modelGroupedByAnaSystem.get(pk);
            List<DynamicObject> mappings = mappingGroupedByAnaSystem.get(pk);
            // One dependent row of any kind blocks the whole batch. For example, selecting systems
            // 5 and 6 where only 6 has a mapping returns false. An empty selection returns true.
            if (!CollectionUtils.isEmpty(dimensions) || !CollectionUtils.isEmpty(measures)
                || !CollectionUtils.isEmpty(models) || !CollectionUtils.isEmpty(mappings)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // After a successful save, AnalysisSystemPlugin returns a Map holding systemId in template
        // mode, or the primary key otherwise. A null result opens nothing and skips the refresh.
        if ("anaSystemEdit".equals(actionId)) {
            // 从分析系统弹窗返回，其中包含要新打开的分析系统界面的customparam
            if (returnData != null) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("psa_anasystemconfig");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (returnData instanceof Map) {
                    formShowParameter.setCustomParam("anaSystemId", ((Map<?, ?>)returnData).get("systemId"));
                    formShowParameter.setCustomParam("returnData", returnData);
                } else {
                    formShowParameter.setCustomParam("anaSystemId", returnData);
                }
                getView().showForm(formShowParameter);
                // The refresh reloads the list so that the newly saved system appears in it.
                getView().invokeOperation("refresh");
            }
        }
    }
}
