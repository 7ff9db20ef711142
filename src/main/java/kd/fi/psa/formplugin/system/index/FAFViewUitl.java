/*
 * Replaces a control's displayed text at runtime by sending a metadata update whose "text" entry
 * is a LocaleString built from the given string.
 */
package kd.fi.psa.formplugin.system.index;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class FAFViewUitl {

    public static void updateName(IFormView view,String key,String text){
        Map<String, Object> data = new HashMap<>();
        data.put("text", new LocaleString(text));
        view.updateControlMetadata(key, data);
    }
}
