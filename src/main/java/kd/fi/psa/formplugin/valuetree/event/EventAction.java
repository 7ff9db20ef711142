/*
 * Template for value-tree actions: doEvent runs checkParam first and, on a failed result, shows
 * its message as a tip and returns it; execute runs when the check passes or returns null. Each
 * action carries its IndexActionEnum.
 */
package kd.fi.psa.formplugin.valuetree.event;

import kd.bos.form.IFormView;
import kd.fi.psa.business.diagnosis.index.result.ActionEventResult;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;

public abstract class EventAction<P> {

    private IndexActionEnum eventEnum;

    public EventAction(IndexActionEnum eventEnum) {
        this.eventEnum = eventEnum;
    }

    public ActionEventResult doEvent(IFormView view, P eventParam) {
        ActionEventResult actionEventResult = checkParam(eventParam);
        if (actionEventResult != null && !actionEventResult.isSuccess()) {
            //校验不通过
            view.showTipNotification(actionEventResult.getMessage());
            return actionEventResult;
        }

        return execute(view, eventParam);
    }

    /**
     * Package-private hook; this default always passes.
     */
    ActionEventResult checkParam(P param) {
        return ActionEventResult.success(null);
    }

    abstract ActionEventResult execute(IFormView view, P param);

    public IndexActionEnum getEventEnum() {
        return eventEnum;
    }

}
