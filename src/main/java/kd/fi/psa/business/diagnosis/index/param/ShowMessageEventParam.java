/*
 * Serializable parameter that tells the control to show a message.
 */
package kd.fi.psa.business.diagnosis.index.param;

/**
 * 显示消息：类型（success、warning、error、info）与内容
 */
public class ShowMessageEventParam extends EventParam {

    private static final long serialVersionUID = 1L;

    /**
     * A plain string with no check, so any value other than the four listed types passes through
     * unchanged.
     */
    private String messageType;

    private String message;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
