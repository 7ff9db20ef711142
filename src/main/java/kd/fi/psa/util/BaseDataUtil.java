/*
 * Builds and opens lookup (F7) list forms on the form platform. openF7List sets up a modal
 * single-select list on the bos_listf7 form and shows it from the calling plugin's view, with an
 * optional "in" filter, custom parameters and a close callback. createFieldF7ShowParameter reads a
 * basedata field's target entity and layout from entity metadata and passes them to the
 * four-argument createF7ShowParameter. The three-argument overload reaches the same method by
 * passing the entity id as the layout. The four-argument overload preselects rows by converting
 * the comma-separated selection to the target entity's primary key type.
 */
package kd.fi.psa.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class BaseDataUtil {
    /**
     * 打开f7
     *
     * @param that
     * @param formId
     * @param closeCallBackName
     * @param filterName
     * @param filterCollections
     */
    public static void openF7List(AbstractFormPlugin that, String formId, String closeCallBackName, String filterName, Collection filterCollections, Map<String, Object> customParams) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The filter is added only when both a field name and a non-empty collection are given;
        // otherwise the list is shown unfiltered.
        if (StringUtils.isNotEmpty(filterName) && !CollectionUtils.isEmpty(filterCollections)) {
            ListFilterParameter filterParam = listShowParameter.getListFilterParameter();
            filterParam.getQFilters().add(new QFilter(filterName, "in", filterCollections));
        }
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        // 业务对象标识
        listShowParameter.setBillFormId(formId);
        // Every entry is copied as a custom parameter; customParams must be non-null because
        // entrySet is called on it directly.
        Iterator<Map.Entry<String, Object>> iterator = customParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            Object value = next.getValue();
            listShowParameter.setCustomParam(key, value);
        }
        // The callback records the calling plugin's class name with closeCallBackName as its
        // action id; with an empty name no close callback is set.
        if (StringUtils.isNotEmpty(closeCallBackName)) {
            listShowParameter.setCloseCallBack(new CloseCallBack(that.getClass().getName(), closeCallBackName));
        }
        // The shown form is always bos_listf7, while the bill form id set above names the business
        // object the list displays.
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);

        // The dialog gets a fixed 960 by 580 size.
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);

        that.getView().showForm(listShowParameter);
    }

    /**
     * 根据字段名称获取f7显示参数
     * @param entitynumber
     * @param propName
     * @param isMultiSelect
     * @param selectedRow
     * @return
     */
    public static ListShowParameter createFieldF7ShowParameter(String entitynumber, String propName, boolean isMultiSelect, String selectedRow) {
        // Any failure here becomes a KDBizException carrying the original message: an unknown
        // entity, a missing property, or a property that is not a BasedataProp.
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
            DynamicProperty property = dataEntityType.getProperty(propName);
            return createF7ShowParameter(((BasedataProp) property).getBaseEntityId(), ((BasedataProp) property).getLayoutId(), isMultiSelect, selectedRow);
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 根据实体number获取打开F7环境
     * @param baseEntityId
     * @param isMultiSelect
     * @param selectedRow
     * @return
     */
    public static ListShowParameter createF7ShowParameter(String baseEntityId, boolean isMultiSelect, String selectedRow) {
        return createF7ShowParameter(baseEntityId, baseEntityId, isMultiSelect, selectedRow);
    }

    /**
     * 根据实体编码来获取可选列表
     * @param baseEntityId  基础资料实体编码
     * @param layoutId   基础资料列表标识
     * @param isMultiSelect  是否是多选
     * @param selectedRow   选择编号
     * @return
     */
    public static ListShowParameter createF7ShowParameter(String baseEntityId, String layoutId, boolean isMultiSelect, String selectedRow) {
        // A blank layout falls back to the entity id, which is the same result the three-argument
        // overload produces.
        if (StringUtils.isBlank(layoutId)) {
            layoutId = baseEntityId;
        }
        ListShowParameter lsp = CoreShowFormHelper.createShowListForm(layoutId, isMultiSelect);
        // The literal text "null" counts as no selection, just like a blank string.
        if (StringUtils.isNotBlank(selectedRow) && !Objects.equals("null", selectedRow)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            if (isMultiSelect) {
                // Blank pieces are dropped and duplicates are removed after conversion, so
                // "1001,,1002,1001" with a LongProp key gives [1001L, 1002L]. A non-numeric piece
                // under a LongProp key throws NumberFormatException.
                Object[] pkIds = Arrays.stream(selectedRow.split(",")).filter(StringUtils::isNotBlank).map(row -> {
                    if (primaryKey instanceof VarcharProp) {
                        return String.valueOf(row);
                    } else if (primaryKey instanceof LongProp) {
                        return Long.valueOf(String.valueOf(row));
                    }
                    return null;
                }).distinct().toArray();
                lsp.setSelectedRows(pkIds);
            } else {
                // In single-select mode the whole string is used as one key; a key type other than
                // varchar or long leaves no row preselected.
                if (primaryKey instanceof VarcharProp) {
                    lsp.setSelectedRow(selectedRow);
                } else if (primaryKey instanceof LongProp) {
                    lsp.setSelectedRow(Long.valueOf(selectedRow));
                }
            }
        }
        return lsp;
    }

}
