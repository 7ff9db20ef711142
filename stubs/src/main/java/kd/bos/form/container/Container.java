/* Stand-in for the host platform: a container control. Controls added at run time (from their metadata's
 * createControl map) are kept by key with their caption, and shown with the page. */
package kd.bos.form.container;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    @SuppressWarnings("unchecked")
    private Map<String, Object> items() {
        return (Map<String, Object>) state().computeIfAbsent("items", k -> new LinkedHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            Object caption = control.get("name");
            List<Map<String, Object>> children = (List<Map<String, Object>>) control.get("items");
            if (children != null && !children.isEmpty() && children.get(0).get("name") != null) {
                caption = children.get(0).get("name");
            }
            items().put(String.valueOf(control.get("key")), caption == null ? "" : String.valueOf(caption)
                + (control.get("bc") == null ? "" : " " + control.get("bc")));
        }
    }

    public void deleteControls(String... keys) {
        for (String key : keys) {
            items().remove(key);
        }
    }

    public void setBackgroundImg(String url) {
        state().put("backgroundImg", url);
    }
}
