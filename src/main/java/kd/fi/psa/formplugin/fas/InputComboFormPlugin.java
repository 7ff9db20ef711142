/*
 * Runs a modal multi-select combo dialog that a calling plugin opens through openBy, and returns
 * the chosen values to that caller. openBy passes the caption and a Base64-serialized params map
 * holding items and seleted. afterCreateNewData rebuilds the combo items from that map, preselects
 * seleted, and caches a value-to-name map. On btnok, the comma-separated value string and a
 * shortened display text go back to the parent under "value" and "text", and the dialog closes.
 * The caller's close callback is identified by actionId.
 */
package kd.fi.psa.formplugin.fas;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Input时使用的combo弹窗
 *
 */
public class InputComboFormPlugin extends AbstractFormPlugin {

    private final static String FORMID = "psa_fasdialogcombo";
    private final static String FIELD_COMBO = "combofield";

    /**
     * Maximum number of names put into the display text.
     */
    private int limit = 5;

    /**
     * The value-to-name map is kept in this field and also in the page cache. When the field is
     * null, convertToComboName reloads the map from the cache.
     */
    private Map<String, String> itemsMap;

    public static void openBy(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.setCaption(caption);
        fsp.setCustomParam("fieldtitle", caption);
        // afterCreateNewData must read this back with the matching deSerializeFromBase64 call.
        fsp.setCustomParam("params", SerializationUtils.serializeToBase64(params));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        MulComboEdit comboEdit = this.getControl(FIELD_COMBO);
        // set field title
        String title = (String) this.getView().getFormShowParameter().getCustomParam("fieldtitle");
        if (title != null) {
            comboEdit.setCaption(new LocaleString(title));
        }
        // set items
        try {
            String params = (String) this.getView().getFormShowParameter().getCustomParam("params");
            if (StringUtils.isNotEmpty(params)) {
                // The map must hold a List of ValueMapItem under "items" and a comma-separated
                // value string under "seleted". Any parse or cast error is caught and shown as a
                // tip, leaving the combo without items.
                Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(params);
                List<ValueMapItem> items = (List<ValueMapItem>) map.get("items");
                comboEdit.setComboItems(this.revertToComboItem(items));
                // 缓存映射关系，便于获取显示名称
                this.cacheItems(items);
                String seleted = (String) map.get("seleted");
                this.getModel().setValue(FIELD_COMBO, seleted);
            }
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("下拉弹窗的参数解析错误。", "FAFInputComboFormPlugin_0", "fi-psa-formplugin"));
        }
    }

    private List<ComboItem> revertToComboItem(List<ValueMapItem> items) {
        return items.stream()
                .map(vmi -> new ComboItem(vmi.getName(), vmi.getValue(), vmi.getImageKey()))
                .collect(Collectors.toList());
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)){
            this.returnResult();
        }
    }

    private void returnResult() {
        // The multi-select value is the selected item values joined by commas.
        String text = (String) this.getModel().getValue(FIELD_COMBO);
        Map<String,String> map = new HashMap<>();
        map.put("value", text);
        map.put("text", this.buildDesc(text));
        // return
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    /**
     * Example with limit 5: "a,b,c,d,e,f" splits into 6 parts, and the names for a to e are
     * joined. Because 6 is more than 5, "..." is appended. The result is then cut to at most 80
     * characters.
     */
    private String buildDesc(String text) {
        String[] split = text.split(",");
        String collect = Arrays.stream(split)
                .filter(s -> !"".equals(s))
                .map(this::convertToComboName)
                .limit(limit)
                .collect(Collectors.joining(","));
        if (collect.length() > 80) {
            collect = collect.substring(0, 77) + "...";
        } else if (Arrays.stream(split).filter(s -> !"".equals(s)).count() > limit) {
            collect = collect.substring(0, Math.min(77, collect.length())) + "...";
        }
        return collect.substring(0, Math.min(80, collect.length()));
    }

    private void cacheItems(List<ValueMapItem> items) {
        itemsMap = items.stream()
                .collect(Collectors.toMap(ValueMapItem::getValue, valueMapItem -> valueMapItem.getName().toString()));
        this.getPageCache().putBigObject("combo_items", SerializationUtils.toJsonString(itemsMap));
    }

    private String convertToComboName(String value) {
        // If the cache is also empty, an empty map is used, and every lookup returns null.
        if (itemsMap == null) {
            String comboItems = this.getPageCache().getBigObject("combo_items");
            if (StringUtils.isNotEmpty(comboItems)) {
                itemsMap = SerializationUtils.fromJsonString(comboItems, Map.class);
            } else {
                itemsMap = new LinkedHashMap<>();
            }
        }
        return itemsMap.get(value);
    }

}
