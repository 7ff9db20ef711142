/* Stand-in for the host platform: a tab strip; its pages are listed in the design under "tabs": { key: [pageKeys] }. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        com.alibaba.fastjson.JSONObject tabs = ((host.View) view).getDesign().raw.getJSONObject("tabs");
        if (tabs != null && tabs.getJSONArray(key) != null) {
            for (Object k : tabs.getJSONArray(key)) {
                Control c = new Control();
                c.setKey(String.valueOf(k));
                items.add(c);
            }
        }
        return items;
    }

    public void activeTab(String tabKey) {
        state().put("current", tabKey);
    }

    public String getCurrentTab() {
        return (String) state().get("current");
    }

    /** The user picks a page of the strip. */
    public void select(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }
}
