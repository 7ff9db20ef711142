/*
 * Checks an analysis model before use and returns a localized tip, or null. isModelNewVersion
 * checks three things in order: that the model loads from cache, that it has a version field equal
 * to the new-version code, and that its data table exists. It returns the message of the first
 * check that fails; null means all three passed.
 */
package kd.fi.psa.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.dataquery.ModelTableHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.enums.ModelVersionEnum;

public class ValidatorTipsUtil {

    public static String isModelNewVersion(Long analysisModelId) {
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "psa_analysismodel");
        if (analysisModel == null) {
            return ResManager.loadKDString("分析模型已不存在，请重新选择。", "ValidatorTipsUtil_0", "fi-psa-formplugin", new Object[0]);
        }
        // The property is looked up before the value is read, so a model type without a version
        // field is reported as needing an upgrade.
        IDataEntityProperty versionField = (IDataEntityProperty)analysisModel.getDynamicObjectType().getProperties().get("version");
        if (versionField == null || !ModelVersionEnum.new_version.getCodeStr().equals(analysisModel.getString("version"))) {
            return ResManager.loadKDString("该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。", "ValidatorTipsUtil_1", "fi-psa-formplugin", new Object[0]);
        }else {
            // The table check is reached only for new-version models, so an old model reports the
            // upgrade tip even when it also has no table.
            ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
            if(!ModelTableHelper.isTableCreated(modelBusinessDynamic)){
                return ResManager.loadKDString("该模型还没有数据表，请先建表。", "ValidatorTipsUtil_2", "fi-psa-formplugin", new Object[0]);
            }
            return null;
        }
    }
}
