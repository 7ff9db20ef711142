/*
 * A modal field picker: openBy passes a number-to-name map of available fields and a
 * comma-separated string of numbers already chosen, afterCreateNewData builds one entry row per
 * available field, and afterBindData selects the rows whose numbers appear in that string.
 * Clicking btnok returns the selected rows as a number-to-name map to the caller's close callback
 * under the given action id and closes the dialog.
 */
package kd.fi.psa.formplugin.system;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

public class SelectFieldDialogPlugin extends AbstractFormPlugin {
    private static final String FORMID="psa_fieldselect_dialog";
    private static final String FIELD_FIELD_ENTRY="field_entry";
    /**
     * Custom param key for the comma-separated numbers of fields already chosen.
     */
    public static final String PARAM_HAD_SELECTFIELD="had_selectField";
    /**
     * Custom param key for the map of available fields, keyed by number with names as values.
     */
    public static final String PARAM_AVAILABLE_FIELD="param_available_field";
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model= this.getModel();
        IFormView view = this.getView();
        FormShowParameter fsp= view.getFormShowParameter();
        Map<String,String> availableFields=(Map<String,String>) fsp.getCustomParam(PARAM_AVAILABLE_FIELD);
        Set<Map.Entry<String,String>> entries = availableFields.entrySet();
        if(entries.size()>0){
            model.beginInit();
            model.batchCreateNewEntryRow(FIELD_FIELD_ENTRY,entries.size());
            DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_FIELD_ENTRY);
            int i=0;
            for(Map.Entry<String,String> entry:entries){
                DynamicObject dynamicObject = entryEntity.get(i);
                dynamicObject.set("name",entry.getValue());
                dynamicObject.set("number",entry.getKey());
                i++;
            }
            model.endInit();
            this.getView().updateView(FIELD_FIELD_ENTRY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp= this.getView().getFormShowParameter();
        String hadSelectField = (String)fsp.getCustomParam(PARAM_HAD_SELECTFIELD);
        if(StringUtils.isNotEmpty(hadSelectField)){
            IDataModel model= this.getModel();
            Set<String> selectFieldSet=new HashSet<>(Arrays.asList(hadSelectField.split(",")));
            Map<String,String> availableFields=(Map<String,String>) fsp.getCustomParam(PARAM_AVAILABLE_FIELD);
            Set<String> fieldNumberSet = availableFields.keySet();
            fieldNumberSet.retainAll(selectFieldSet);
            if(!CollectionUtils.isEmpty(fieldNumberSet)){
                int entryRowCount = model.getEntryRowCount(FIELD_FIELD_ENTRY);
                EntryGrid entryGrid=this.getControl(FIELD_FIELD_ENTRY);
                // The index array is sized for every requested number; copyOf trims it to the j
                // rows actually matched, so requested numbers with no row are ignored.
                int[] selectIdx=new int[selectFieldSet.size()];
                int j=0;
                for(int i=0;i<entryRowCount;i++){
                    if(selectFieldSet.contains(model.getValue("number",i))){
                        selectIdx[j++]=i;
                    }
                }
                // 只选中实际匹配到的行
                entryGrid.selectRows(Arrays.copyOf(selectIdx,j),-1);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl=(Control)evt.getSource();
        String key=ctl.getKey();
        IDataModel model=this.getModel();
        IFormView view= this.getView();
        if("btnok".equals(key)){
            int entryRowCount=model.getEntryRowCount(FIELD_FIELD_ENTRY);
            EntryGrid entry=(EntryGrid)this.getControl(FIELD_FIELD_ENTRY);
            int[] selectRows = entry.getSelectRows();
            Map<String,String> choiceFields=new HashMap<>(entryRowCount);
            for(int selectRow:selectRows){
                Object number = model.getValue("number",selectRow);
                Object name=model.getValue("name",selectRow);
                choiceFields.put(number.toString(),name.toString());
            }
            // The data-changed flag is cleared before the dialog returns its data and closes.
            model.setDataChanged(false);
            view.returnDataToParent(choiceFields);
            view.close();
        }
    }
    /**
     * Opens the dialog modally from any form plugin; the plugin's closedCallBack receives the
     * chosen map under actionId.
     */
    public static void openBy(AbstractFormPlugin plugin,Map<String, String> availableField,String selectField,String actionId){
        FormShowParameter fsp= new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCaption(ResManager.loadKDString("请选择" , "FAFSelectFieldDialogPlugin_0","fi-psa-formplugin", new Object[0]));

        fsp.setCustomParam(PARAM_AVAILABLE_FIELD,availableField);
        fsp.setCustomParam(PARAM_HAD_SELECTFIELD,selectField);
        fsp.setCloseCallBack(new CloseCallBack(plugin,actionId));
        plugin.getView().showForm(fsp);
    }
}
