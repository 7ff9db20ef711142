/* Stand-in for the host platform: the metadata of a control made at run time; createControl gives the map
 * a container's addControls takes. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    private String id;
    private String key;
    private String parentId;
    private LocaleString name;
    private Style style;
    private Map<String, Object> customProperties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        if (parentId != null) {
            map.put("parentId", parentId);
        }
        if (name != null) {
            map.put("name", name.getLocaleValue());
        }
        if (style != null && style.getMargin() != null) {
            map.put("margin", style.getMargin().toMap());
        }
        map.putAll(customProperties);
        return map;
    }
}
