/*
 * Shows a multi-select combo dialog for a tag-text field. afterCreateNewData fills the combo from
 * Base64-serialized value map items in the data's params, selects the current value, and caches a
 * value-to-name map both in a field and in the page cache. On OK, the selected comma-joined values
 * become the data's value, and a shortened list of item names becomes its display text before the
 * data is returned to the parent.
 */
package kd.fi.psa.formplugin.bservice.conf;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.formplugin.dialog.SetValueAbstractDialogPlugin;

/**
 * 多选下拉框文本构建器
 */
public class MulComboDialogEdit extends SetValueAbstractDialogPlugin {
    public static final String FORMID = "psa_mulcombodialog";
    private static final String FIELD_COMBO = "combofield";
    /**
     * Most item names shown in the display text before "..." is added.
     */
    private static int limit = 5;
    private Map<String, String> itemsMap;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            MulComboEdit comboEdit = (MulComboEdit) getControl(FIELD_COMBO);
            TagTextFiledData data = getTagTextFiledData();
            if (data.getCaption() != null) {
                comboEdit.setCaption(new LocaleString(data.getCaption()));
            }
            // A failure anywhere in this block, such as an items string that cannot be decoded, is
            // shown as a tip instead of being thrown.
            List<ValueMapItem> items = FAFUtils.cast(SerializationUtils.deSerializeFromBase64(String.valueOf(data.getParams().get("items"))));
            comboEdit.setComboItems(revertToComboItem(items));
            cacheItems(items);
            getModel().setValue(FIELD_COMBO, data.getValue());
        } catch (Exception ex) {
            ViewHelper.showTip(getView(), ex);
        }
    }

    private List<ComboItem> revertToComboItem(List<ValueMapItem> items) {
        return items.stream().map(vmi -> new ComboItem(vmi.getName(), vmi.getValue(), vmi.getImageKey())).collect(Collectors.toList());
    }

    @Override
    protected void btnOk() {
        TagTextFiledData data = getTagTextFiledData();
        String text = (String) getModel().getValue(FIELD_COMBO);
        data.setValue(text);
        data.setText(buildDesc(text));
        getView().returnDataToParent(data);
        getView().close();
    }

    private String buildDesc(String text) {
        // Empty parts are dropped before mapping and before counting the parts.
        // Example: "a,b,c,d,e,f" has six parts, so the first five names are joined, "..." is
        // appended, and the result is then cut to at most 80 characters.
        String[] split = text.split(",");
        String collect = Arrays.stream(split).filter(s -> !"".equals(s))
                .map(this::convertToComboName)
                .limit(limit)
                .collect(Collectors.joining(","));
        if (collect.length() > 80) {
            collect = collect.substring(0, 80 - "...".length()) + "...";
        } else if (Arrays.stream(split).filter(s -> !"".equals(s)).count() > limit) {
            collect = collect.substring(0, Math.min(80 - "...".length(), collect.length())) + "...";
        }
        return collect.substring(0, Math.min(80, collect.length()));
    }

    private void cacheItems(List<ValueMapItem> items) {
        // Maps each item value to its name text; two items with the same value make toMap throw.
        // The JSON copy in the page cache lets convertToComboName rebuild the map when the field
        // is unset.
        itemsMap = items.stream().collect(Collectors.toMap(ValueMapItem::getValue, valueMapItem -> valueMapItem.getName().toString()));
        getPageCache().putBigObject("combo_items", SerializationUtils.toJsonString(itemsMap));
    }

    private String convertToComboName(String value) {
        // Rebuilds the map from the page cache when this instance has none, or falls back to an
        // empty map, in which case every lookup returns null.
        if (itemsMap == null) {
            String comboItems = getPageCache().getBigObject("combo_items");
            if (StringUtils.isNotEmpty(comboItems)) {
                itemsMap = SerializationUtils.fromJsonString(comboItems, Map.class);
            } else {
                itemsMap = new LinkedHashMap<>();
            }
        }
        return itemsMap.get(value);
    }
}
