/*
 * When the associated analysis type changes, filterleafindex is set to false and every
 * valuetreeentry row is removed. This keeps rows from outliving the type they were built for.
 */
package kd.fi.psa.formplugin.fas;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AnalysisTypeFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("asso_anatype".equals(name)) {
            this.getModel().setValue("filterleafindex", false); // 关联分析类型变化时，取消过滤叶子节点并清空分录
            this.getModel().deleteEntryData("valuetreeentry");
        }
    }

}
