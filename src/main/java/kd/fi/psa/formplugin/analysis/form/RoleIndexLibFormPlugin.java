/*
 * Narrows the agent-index lookup list so it cannot offer a record that is already chosen on
 * another row of the index entry grid. The hook is registered once in registerListener, and then
 * runs on every lookup open.
 */
package kd.fi.psa.formplugin.analysis.form;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

/**
 * @description: 角色权限指标库插件
 */
public class RoleIndexLibFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the entry grid whose rows are scanned for picks that are already made.
     */
    private static final String ENTRY_AGENTINDEX = "indexentry";
    /**
     * Key of both the lookup field on the form and the field read from each grid row.
     */
    private static final String FIELD_AGENTINDEX = "agentindex";

    @Override
    public void registerListener(EventObject evt) {
         // 注册事件
        BasedataEdit agentIndex = (BasedataEdit) this.getControl(FIELD_AGENTINDEX);
        // Without this registration beforeF7Select is never called and no exclusion applies.
        agentIndex.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        // Filters are added to the list the lookup page will run, so anything added here narrows
        // its result.
        List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
        try {
            if(FIELD_AGENTINDEX.equals(key)){
               // 代理指标已选择的排除掉，避免代理指标重复
               List<Long> selectedAgentIndexIdList = this.getModel().getEntryEntity(ENTRY_AGENTINDEX).stream()
                       .map(dy -> dy.getDynamicObject(FIELD_AGENTINDEX))
                       .filter(Objects::nonNull)
                       .map(dy -> dy.getLong("id"))
                       .collect(Collectors.toList());
               // Rows with an empty agent index were dropped above, so only real ids end up in the
               // "not in" list.
               qFilters.add(new QFilter("id", "not in", selectedAgentIndexIdList));
            }
                
        } catch (Exception e) {
            // Any failure while building the filter is rethrown through the helper instead of
            // being swallowed.
            PluginExceptionHelper.throwKDBizException(e);
        }
        
    }
}
