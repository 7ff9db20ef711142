/*
 * Drives the dimension edit form: a new dimension opened from a system's dimension list takes that
 * system, which DimensionList.beforeShowBill passes as the custom param "system"; the field is then
 * disabled.
 */
package kd.fi.psa.formplugin.system.dimension;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DimensionEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // null or 0 means no preset, and the user picks the system.
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("system");
        if (anaSystemId != null && anaSystemId != 0) {
            this.getModel().setValue("system", anaSystemId);
            this.getView().setEnable(Boolean.FALSE, new String[]{"system"});
        }
    }
}
