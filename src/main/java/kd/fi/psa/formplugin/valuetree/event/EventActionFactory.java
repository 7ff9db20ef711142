/*
 * Maps an IndexActionEnum to one shared EventAction instance, built by reflection from the enum's
 * event class name and cached per enum code in a concurrent map. The named class needs an
 * accessible no-argument constructor. A null enum or a failed instantiation raises a
 * KDBizException with a localized message.
 */
package kd.fi.psa.formplugin.valuetree.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;

public class EventActionFactory {

    private static final Log logger = LogFactory.getLog(EventActionFactory.class);

    private static final Map<String, EventAction> eventActionMap = new ConcurrentHashMap<>();

    public static <T extends EventAction> T get(IndexActionEnum indexActionEnum) {
        if (indexActionEnum == null) {
            throw new KDBizException(ResManager.loadKDString("价值树方案操作枚举值不能为空。", "EventActionFactory_0", "fi-psa-formplugin", new Object[0]));
        }

        // computeIfAbsent keys on the code, so each class is created once and every caller gets
        // that same instance; when create throws, nothing is stored and a later call tries again.
        return (T) eventActionMap.computeIfAbsent(indexActionEnum.getCode(), k -> create(indexActionEnum));
    }

    private static <T extends EventAction> T create(IndexActionEnum indexActionEnum) {
        try {
            return (T) Class.forName(indexActionEnum.getEventClassName()).newInstance();
        } catch (Exception ex) {
            logger.error("[EventActionFactory] 初始化任务参数对象失败", ex);
            throw new KDBizException(ResManager.loadKDString("初始化价值树方案操作对象失败。", "EventActionFactory_1", "fi-psa-formplugin", new Object[0]));
        }
    }

}
