/*
 * Base plugin that makes the index model picker depend on the chosen analysis system. Before the
 * model F7 opens, a system must be selected. The list is then limited to that system's models that
 * have a non-empty tablenumberview.
 */
package kd.fi.psa.formplugin.system.imodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @Description：分析体系+指标模型公共插件
 */
public class SystemAndIndexModelEdit extends AbstractFormPlugin {
    protected static final String FIELD_SYSTEM = "system";
    protected static final String FIELD_MODEL = "indexmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelF7 = (BasedataEdit) getControl(FIELD_MODEL);
        modelF7.addBeforeF7SelectListener(event -> {
            Object analysisSystem = this.getModel().getValue(FIELD_SYSTEM);
            // With no system selected, the picker is cancelled and a tip asks for a system first.
            if (analysisSystem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。",
                        "SystemAndIndexModelEditFormPlugin_0",
                        "fi-psa-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // Together with the next filter, this excludes models whose tablenumberview is null or
            // an empty string.
            event.addCustomQFilter(new QFilter("tablenumberview", "is not null", ""));
            event.addCustomQFilter(new QFilter("tablenumberview", "!=", ""));
            event.addCustomQFilter(new QFilter("system", "in", ((DynamicObject) analysisSystem).getPkValue()));
        });
    }
}
