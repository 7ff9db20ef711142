/*
 * Submits the value tree. The same validation, tree storage and isuse marking as SaveEventAction
 * are done first. Then save runs with an extra option, and submit is invoked only if save
 * succeeded. checkParam refuses an empty tree with a localized message before the base check runs.
 */
package kd.fi.psa.formplugin.valuetree.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.fi.psa.business.diagnosis.index.param.SaveEventParam;
import kd.fi.psa.business.diagnosis.index.result.ActionEventResult;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;
import kd.fi.psa.formplugin.valuetree.helper.ValueTreeHelper;

/**
 * 提交
 *
 */
public class SubmitEventAction extends EventAction<SaveEventParam> {

    public SubmitEventAction() {
        super(IndexActionEnum.SUBMIT);
    }

    @Override
    ActionEventResult checkParam(SaveEventParam param) {
        String indexDataInfo = param.getIndexDataInfo();
        // A blank or "[]" tree fails here, so a submit needs at least one node in the tree.
        if (StringUtils.isBlank(indexDataInfo) || "[]".equals(indexDataInfo)){
            return ActionEventResult.fail(ResManager.loadKDString("指标价值树关系不能为空。", "SubmitEventAction_0", "fi-psa-formplugin", new Object[0]));
        }
        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, SaveEventParam param) {
        IDataModel model = view.getModel();
        String indexDataInfo = param.getIndexDataInfo();
        if (!ValueTreeHelper.checkValueTreeParamValid(view,(DynamicObjectCollection) model.getValue("analysistype"),indexDataInfo)){
            return null;
        }
        model.setValue("indexdatainfo_tag",indexDataInfo);


        Set<String> userIndexIds = new HashSet<>(10);
        // This guard repeats the checkParam test, so parsing is skipped for an empty tree even if
        // execute is reached directly.
        if (StringUtils.isNotBlank(indexDataInfo) && !"[]".equals(indexDataInfo)){
            JSONArray jsonArray = JSON.parseArray(indexDataInfo);
            SaveEventAction.parseChildren(jsonArray,userIndexIds);
        }

        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            if (userIndexIds.contains(dynamicObject.getString("fasindex.id"))){
                dynamicObject.set("isuse", true);
            }else{
                dynamicObject.set("isuse", false);
            }
        }
        OperateOption operateOption = OperateOption.create();
        // The variable's name and value are both the string sumbit_donothing. It travels only with
        // this save call, not with the submit below.
        operateOption.setVariableValue("sumbit_donothing","sumbit_donothing");
        OperationResult saveResult = view.invokeOperation("save",operateOption);

        // Submit runs only after a successful save. A failed save and a failed submit both return
        // the same failure message.
        if (saveResult.isSuccess()) {
            OperationResult submitResult = view.invokeOperation("submit");

            if (!submitResult.isSuccess()){
                return ActionEventResult.fail("submitOperation is failed");
            }

            return ActionEventResult.success(null);
        }
        return ActionEventResult.fail("submitOperation is failed");
    }

}
