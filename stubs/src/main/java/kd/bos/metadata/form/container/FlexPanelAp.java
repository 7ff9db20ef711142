/* Stand-in for the host platform: the metadata of a flex panel, with the controls it holds. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private String alignContent;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("ac", alignContent);
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return map;
    }
}
