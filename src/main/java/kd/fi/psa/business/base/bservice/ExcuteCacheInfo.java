/*
 * Holds progress for a background task: roll and tip text, error text, a completion flag, a result
 * message and a 0-100 progress. ExecuteCache stores it as fastjson text built from these getters
 * and reads it back through these setters, so renaming a property changes the stored key.
 * Producers mutate one instance and put it again after each change.
 */
package kd.fi.psa.business.base.bservice;

/**
 * 后台执行的进度信息：滚动信息、提示、错误、完成标志、结果信息与进度（0-100）
 */
public class ExcuteCacheInfo {

    private String rollMessage;
    private String tipMessage;
    private String erroMessage;
    /**
     * False until the producer sets it; an error alone leaves it false.
     */
    private boolean complete;
    private String message;
    private int progress;

    public String getRollMessage() {
        return rollMessage;
    }

    public void setRollMessage(String rollMessage) {
        this.rollMessage = rollMessage;
    }

    public String getTipMessage() {
        return tipMessage;
    }

    public void setTipMessage(String tipMessage) {
        this.tipMessage = tipMessage;
    }

    public String getErroMessage() {
        return erroMessage;
    }

    public void setErroMessage(String erroMessage) {
        this.erroMessage = erroMessage;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
