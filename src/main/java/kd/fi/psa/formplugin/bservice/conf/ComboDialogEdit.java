/*
 * Dialog that edits a combo-valued tag field. The caller passes TagTextFiledData whose params hold
 * the combo items as Base64-serialized ValueMapItems. Those items fill combofield, which starts at
 * the current value. On OK the chosen value is returned together with a display text built from
 * the item names. The value-to-name map is kept in a field and also as JSON in the page cache.
 * When the field is null, convertToComboName reloads the map from the cache.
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.formplugin.dialog.SetValueAbstractDialogPlugin;

public class ComboDialogEdit extends SetValueAbstractDialogPlugin {
    public static final String FORMID = "psa_combodialog";
    private static final String FIELD_COMBO = "combofield";
    /**
     * The most item names shown in the description text.
     */
    private static final int limit = 5;

    //缓存处理下名称显示的，不然没绑定
    private Map<String, String> itemsMap ;


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Any failure, such as missing or undecodable items, is shown as a tip. The dialog then
        // stays open with whatever was set before the failure.
        try {
            ComboEdit comboEdit = this.getControl(FIELD_COMBO);
            TagTextFiledData data = getTagTextFiledData();

            //标题
            if (data.getCaption() != null) {
                comboEdit.setCaption(new LocaleString(data.getCaption()));
            }

            // The items entry is turned into a string and decoded from Base64 into ValueMapItems;
            // a failure here goes to the catch below.
            List<ValueMapItem> items = FAFUtils.cast(SerializationUtils
                    .deSerializeFromBase64(String.valueOf(data.getParams().get("items"))));
            comboEdit.setComboItems(revertToComboItem(items));

            // Cached before the value is set, so names are available when OK builds the text.
            cacheItems(items);

            getModel().setValue(FIELD_COMBO, data.getValue());

        } catch (Exception ex) {
            ViewHelper.showTip(getView(),ex);
        }
    }
    private List<ComboItem> revertToComboItem(List<ValueMapItem> items) {
        return items.stream().map(vmi -> new ComboItem(vmi.getName(),vmi.getValue(),vmi.getImageKey())).collect(Collectors.toList());
    }

    @Override
    protected void btnOk() {
        TagTextFiledData data = getTagTextFiledData();
        // A multi-select value is a comma-separated string of item values, and buildDesc maps each
        // one to its name.
        String text = (String) getModel().getValue(FIELD_COMBO);
        data.setValue(text);
        data.setText(buildDesc(text));

        getView().returnDataToParent(data);
        getView().close();
    }

    /**
     * Example: the value "a,b,c,d,e,f" splits into 6 pieces. Empty pieces are dropped, the first 5
     * are mapped to names and joined, and since 6 > 5, "..." is appended. A joined text over 80
     * characters also gets "...". The result is always cut to at most 80 characters.
     */
    private String buildDesc(String text) {
        String[] split = text.split(",");
       String collect =  Arrays.stream(split)
               .filter(s-> !"".equals(s))
               .map(this::convertToComboName)
               .limit(limit)
               .collect(Collectors.joining(","));
        if (collect.length() > 80){
            collect=collect.substring(0, 77) + "...";
        }else {
            // 当属性为枚举，多选时，若选中值多余显示限制(5)，则增加后缀展示
            if(split.length > limit){
                collect=collect.substring(0, Math.min(77, collect.length())) + "...";
            }
        }
        return collect.substring(0,Math.min(80,collect.length()));
    }

    private void cacheItems(List<ValueMapItem> items) {
        // Collectors.toMap throws IllegalStateException if two items share a value. Names are
        // stored as strings via toString.
        itemsMap = items.stream().collect(Collectors.toMap(ValueMapItem::getValue, valueMapItem -> valueMapItem.getName().toString()));
        getPageCache().putBigObject("combo_items", SerializationUtils.toJsonString(itemsMap));
    }

    private String convertToComboName(String value){
        if (itemsMap == null){
            String comboItems = getPageCache().getBigObject("combo_items");
            if (StringUtils.isNotEmpty(comboItems)){
                // The JSON round trip gives a plain Map whose values are the name strings stored
                // above.
                itemsMap = SerializationUtils.fromJsonString(comboItems,Map.class);
            }else {
                itemsMap = new LinkedHashMap<>();
            }
        }
        // A value with no matching item returns null.
        return itemsMap.get(value);
    }
}
