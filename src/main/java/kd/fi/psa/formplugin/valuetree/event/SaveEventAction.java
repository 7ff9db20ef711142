/*
 * Saves the value tree edited on the client. The tree JSON is validated against the selected
 * analysis types and stored in indexdatainfo_tag. Every node id in the tree is collected, and each
 * entry row's isuse is set by whether its fasindex id is among them. The form's save operation
 * runs last. parseChildren walks the nested JSON and is reused by SubmitEventAction.
 */
package kd.fi.psa.formplugin.valuetree.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.psa.business.diagnosis.index.param.SaveEventParam;
import kd.fi.psa.business.diagnosis.index.result.ActionEventResult;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;
import kd.fi.psa.formplugin.valuetree.helper.ValueTreeHelper;

/**
 * 保存
 *
 */
public class SaveEventAction extends EventAction<SaveEventParam>{

    public SaveEventAction() {
        super(IndexActionEnum.SAVE);
    }

    @Override
    ActionEventResult checkParam(SaveEventParam param) {
        // No checks beyond the base class, so an empty tree is accepted here, unlike on submit.
        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, SaveEventParam param) {
        IDataModel model = view.getModel();
        String indexDataInfo = param.getIndexDataInfo();
        if (!ValueTreeHelper.checkValueTreeParamValid(view,(DynamicObjectCollection) model.getValue("analysistype"),indexDataInfo)){
            return null;
        }
        // The JSON is stored before save is invoked, so it is saved with the record.
        model.setValue("indexdatainfo_tag",indexDataInfo);


        Set<String> userIndexIds = new HashSet<>(10);
        // A blank or "[]" tree leaves the set empty, so every entry row gets isuse false.
        if (StringUtils.isNotBlank(indexDataInfo) && !"[]".equals(indexDataInfo)){
            JSONArray jsonArray = JSON.parseArray(indexDataInfo);
            parseChildren(jsonArray,userIndexIds);
        }

        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            if (userIndexIds.contains(dynamicObject.getString("fasindex.id"))){
                dynamicObject.set("isuse", true);
            }else{
                dynamicObject.set("isuse", false);
            }
        }
        // A failed save returns null, as a failed validation does.
        if (!view.invokeOperation("save").isSuccess()){
            return null;
        }

        return ActionEventResult.success(null);
    }


    /**
     * Depth-first walk: each JSONObject adds its id, then recurses into children; elements that
     * are not objects are skipped. Example: [{"id":"1","children":[{"id":"2"}]}] yields {"1","2"}.
     * Ids are kept as strings to match fasindex.id.
     */
    public static void parseChildren(JSONArray jsonArray, Set<String> userIndexIds) {
        if (jsonArray == null) return;

        for (Object element : jsonArray) {
            if (element instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) element;
                String indexId = jsonObject.getString("id");
                userIndexIds.add(indexId);

                JSONArray children = jsonObject.getJSONArray("children");
                if (children != null && !children.isEmpty()) {
                    parseChildren(children,userIndexIds);
                }
            }
        }
    }

}
