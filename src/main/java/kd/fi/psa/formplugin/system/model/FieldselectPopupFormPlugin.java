/*
 * Shows a popup list of candidate fields and returns the ones the user picks to the opening form.
 * The opener passes a map of field number to display name, which becomes one entry row per field,
 * and an optional comma-separated list of numbers to preselect. Typing in the search box rebuilds
 * the rows from a copy of the full map kept in the page cache, so each search filters the original
 * list rather than the rows currently shown. Pressing OK sends a number-to-name map of the
 * selected rows back to the parent and closes the popup.
 */
package kd.fi.psa.formplugin.system.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 字段多选插件
 */
public class FieldselectPopupFormPlugin extends AbstractFormPlugin implements SearchEnterListener {
    /**
     * Both hooks are needed: without the enter listener search() is never called, and without the
     * click listener OK does nothing.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{"btnok"});
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The map key is the field number and the value its display name, and rows are created in
        // the map's iteration order.
        Map<String, String> availableFields = (Map) formShowParameter.getCustomParam("param_available_field");
        if (availableFields != null && !availableFields.isEmpty()) {
            for (Map.Entry<String, String> field : availableFields.entrySet()) {
                int entryRow = model.createNewEntryRow("field_entry");
                model.setValue("name", field.getValue(), entryRow);
                model.setValue("number", field.getKey(), entryRow);
            }
        }
        // The page cache holds only strings, so the full map is stored as JSON;
        // DisableCircularReferenceDetect keeps fastjson from writing $ref references for repeated
        // values, so the text parses back to plain name strings in search().
        getPageCache().put("selectFields", JSON.toJSONString(availableFields, SerializerFeature.DisableCircularReferenceDetect));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("field_entry");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String hadSelectField = (String) fsp.getCustomParam("had_selectField");
        if (StringUtils.isNotEmpty(hadSelectField)) {
            // For example, "a,c" with rows numbered a, b, c selects rows 0 and 2; numbers with no
            // matching row are ignored.
            Set<String> selectFieldSet = new HashSet<>(Arrays.asList(hadSelectField.split(",")));
            EntryGrid entryGrid = this.getControl("field_entry");
            // The array is sized by the count of distinct numbers, and copyOf trims it to the j
            // matches found, e.g. "a,x" gives size 2 but only [0].
            int[] selectIdx = new int[selectFieldSet.size()];
            int j = 0;
            for (int i = 0; i < entryRowCount; i++) {
                if (selectFieldSet.contains(model.getValue("number", i))) {
                    selectIdx[j++] = i;
                }
            }
            entryGrid.selectRows(Arrays.copyOf(selectIdx, j), 0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (!"btnok".equals(key)) {
            return;
        }
        {
            int entryRowCount = model.getEntryRowCount("field_entry");
            EntryGrid entry = getControl("field_entry");
            int[] selectRows = entry.getSelectRows();
            // With no rows selected the loop adds nothing and an empty map is returned.
            Map<String, String> choiceFields = new HashMap<>(entryRowCount);
            for (int selectRow : selectRows) {
                choiceFields.put(model.getValue("number", selectRow).toString(), model.getValue("name", selectRow).toString());
            }
            // The model is marked unchanged before closing, so the rows built by this plugin are
            // not treated as pending edits.
            model.setDataChanged(false);
            view.returnDataToParent(choiceFields);
            view.close();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        IDataModel model = this.getModel();
        //清空现有数据
        model.deleteEntryData("field_entry");
        //获取可供选择的字段
        String selectFieldJson = getPageCache().get("selectFields");
        // Parsing into a LinkedHashMap keeps the JSON key order, so filtered rows appear in the
        // same order as the initial list.
        Map<String, String> selectFieldMap = JSON.parseObject(selectFieldJson, LinkedHashMap.class);
        if (searchEnterEvent.getSearchFields() != null && !searchEnterEvent.getSearchFields().isEmpty()) {
            // Only the first search field's value list is used; each term is matched as a
            // substring of the display name, not the number, e.g. the term "金额" matches both
            // "本期金额" and "上期金额".
            ArrayList<String> searchValues = (ArrayList<String>) ((Map) searchEnterEvent.getSearchFields().get(0)).get("value");
            Set<String> addedNumbers = new HashSet<>();
            for (String searchValue : searchValues) {
                for (Map.Entry<String, String> field : selectFieldMap.entrySet()) {
                    if (field.getValue().contains(searchValue) && addedNumbers.add(field.getKey())) {
                        int entryRow = model.createNewEntryRow("field_entry");
                        model.setValue("name", field.getValue(), entryRow);
                        model.setValue("number", field.getKey(), entryRow);
                    }
                }
            }
        } else {
            // With no search input the whole cached list is restored.
            for (Map.Entry<String, String> entry : selectFieldMap.entrySet()) {
                int entryRow = model.createNewEntryRow("field_entry");
                model.setValue("name", entry.getValue(), entryRow);
                model.setValue("number", entry.getKey(), entryRow);
            }
        }
    }
}
