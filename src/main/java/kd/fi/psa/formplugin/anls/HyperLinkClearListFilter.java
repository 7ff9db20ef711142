/*
 * A list plugin that empties the common filter columns and hides the filter container, so the list
 * opens without a filter panel.
 */
package kd.fi.psa.formplugin.anls;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class HyperLinkClearListFilter extends AbstractListPlugin {
	
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 清除过滤字段
        args.getCommonFilterColumns().clear();
        this.getView().setVisible(Boolean.FALSE, new String[] { "filtercontainerap" });
    }
}
