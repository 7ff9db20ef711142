/* Stand-in for the host platform: which plug-in hears the answer to a confirm, under which id. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    private kd.bos.form.operate.FormOperate operate;

    public ConfirmCallBackListener(String callBackId, kd.bos.form.operate.FormOperate operate) {
        this.callBackId = callBackId;
        this.operate = operate;
    }

    public kd.bos.form.operate.FormOperate getOperate() {
        return operate;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
