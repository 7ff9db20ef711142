/*
 * Shows a notification on the form for a message sent from the value tree. checkParam rejects any
 * messageType outside the four allowed strings before deferring to the base check. execute maps
 * each type to a view call: success and error to their own notifications, warning to a tip
 * notification, and info to a plain message dialog.
 */
package kd.fi.psa.formplugin.valuetree.event;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.IFormView;
import kd.fi.psa.business.diagnosis.index.param.ShowMessageEventParam;
import kd.fi.psa.business.diagnosis.index.result.ActionEventResult;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;

public class ShowMessageEventAction extends EventAction<ShowMessageEventParam>{

    public ShowMessageEventAction() {
        super(IndexActionEnum.SHOW_MESSAGE);
    }
    /**
     * These are the only message types checkParam accepts; they must stay in step with the cases
     * of the switch in execute.
     */
    private static final String[] TYPES = new String[]{"success", "warning", "error","info"};

    @Override
    ActionEventResult checkParam(ShowMessageEventParam param) {
        String messageType = param.getMessageType();
        if (!ArrayUtils.contains(TYPES,messageType)){
            return ActionEventResult.fail("[ShowMessageEventAction#checkParam : messageType is not allow...]");
        }

        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, ShowMessageEventParam param) {
        String messageType = param.getMessageType();
        String message = param.getMessage();

        // A string matching no case falls through without showing anything and still returns
        // success.
        switch (messageType){
            case "success" :{
                view.showSuccessNotification(message);
                break;
            }
            case "warning" :{
                view.showTipNotification(message);
                break;
            }
            case "error" :{
                view.showErrorNotification(message);
                break;
            }
            case "info" :{
                view.showMessage(message);
                break;
            }
        }

        return ActionEventResult.success(null);
    }
}
