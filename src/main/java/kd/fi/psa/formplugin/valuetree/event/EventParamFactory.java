/*
 * Builds a new EventParam on every call, unlike the cached actions, from the class named by the
 * enum's param class name. Blank JSON yields an instance made through the no-argument constructor;
 * otherwise the JSON is deserialized into that class. A null enum or any failure ends in a
 * localized KDBizException.
 */
package kd.fi.psa.formplugin.valuetree.event;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.diagnosis.index.param.EventParam;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;

public class EventParamFactory {

    private static final Log logger = LogFactory.getLog(EventParamFactory.class);

    public static <T extends EventParam> T get(IndexActionEnum taskOptTypeEnum, String paramJson) {
        if (taskOptTypeEnum == null) {
            throw new KDBizException(ResManager.loadKDString("价值树方案操作枚举值不能为空。", "EventParamFactory_0", "fi-psa-formplugin", new Object[0]));
        }

        return create(taskOptTypeEnum, paramJson);
    }

    private static <T extends EventParam> T create(IndexActionEnum taskOptTypeEnum, String paramJson) {
        try {
            Class<?> paramClass = Class.forName(taskOptTypeEnum.getParamClassName());
            T eventParam;
            // A blank string skips deserialization, so a caller with no parameters still gets a
            // default-constructed object.
            if (StringUtils.isBlank(paramJson)) {
                eventParam = (T) paramClass.newInstance();
            } else {
                eventParam = (T) SerializationUtils.fromJsonString(paramJson, paramClass);
            }
            return eventParam;
        } catch (Exception ex) {
            logger.error("[EventParamFactory] 初始化任务参数对象失败", ex);
            throw new KDBizException(ResManager.loadKDString("初始化价值树方案参数对象失败。", "EventParamFactory_1", "fi-psa-formplugin", new Object[0]));
        }
    }
}
