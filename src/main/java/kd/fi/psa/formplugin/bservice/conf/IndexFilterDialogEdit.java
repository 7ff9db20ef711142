/*
 * Lets the user edit a list of filter rows (dimension, compare type, value text and value ids) for
 * an index and return them as a serialized TagTextFiledData. afterCreateNewData rebuilds the rows
 * from the JSON held in the incoming data's value. beforeF7Select narrows the dimension and
 * compare-type lists for each row. A click on the value text opens a picker, and closedCallBack
 * writes the picked result into the current row. btnOk turns every row into a map with the keys
 * dim, cp, vtx and vid, builds display text joined by " AND ", and hands both back to the parent
 * view.
 */
package kd.fi.psa.formplugin.bservice.conf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.formplugin.dialog.SetValueAbstractDialogPlugin;

public class IndexFilterDialogEdit extends SetValueAbstractDialogPlugin implements BeforeF7SelectListener {
    public static final String ENTRYENTITY = "entryentity";
    public static final String F_E_VALUE_TEXT = "valuetext";
    public static final String F_E_VALUE_IDS = "valueids";
    private static final String F_E_DIMENSION = "dimension";
    private static final String F_E_COMPARETYPE = "comparetype";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // The value text is filled through a picker opened from click, not by typing.
        this.addClickListeners(new String[]{F_E_VALUE_TEXT});

        ((BasedataEdit) getControl(F_E_DIMENSION)).addBeforeF7SelectListener(this);

        ((BasedataEdit) getControl(F_E_COMPARETYPE)).addBeforeF7SelectListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Any failure cancels the F7 and shows the error, so the user never gets an unfiltered
        // list.
        try {
            String key = event.getProperty().getName();
            switch (key) {
                case F_E_DIMENSION:
                    TagTextFiledData data = getTagTextFiledData();
                    // The allowed dimensions are the index's dimensionPks minus those already used
                    // in any row, the current row included, so a dimension cannot be chosen twice.
                    List<Object> dimensionPks = (List<Object>) FAFUtils.cast(data.getParams().get("dimensionPks"));
                    dimensionPks.removeAll(getDimensionSettingIds());

                    event.getCustomQFilters().add(new QFilter("id", "in", dimensionPks));
                    break;
                case F_E_COMPARETYPE:
                    // The compare types offered depend on the dimension already chosen in the same
                    // row.
                    Object value = getModel().getValue(F_E_DIMENSION, event.getRow());
                    if (value instanceof DynamicObject) {
                        Index index = BusinessDynamicFactory.createIndex(getModel().getValue("fasindex_id"));

                        Dimension dimension = Dimension.create(((DynamicObject) value).getPkValue());

                        // The index's organization dimension gets three compare numbers ("0", "2",
                        // "A"), a date dimension gets only "0", and any other dimension gets "0"
                        // and "2".
                        if (index.getOrg().equals(dimension)) {
                            event.addCustomQFilter(new QFilter("number", "in", new String[]{"0","2","A"}));
                        }else if(dimension.isDate()){
                            event.addCustomQFilter(new QFilter("number", "in", new String[]{"0"}));
                        }
                        else {
                            event.addCustomQFilter(new QFilter("number", "in", new String[]{"0","2"}));
                        }
                    } else {
                        // With no dimension chosen yet, only compare number "0" is offered and the
                        // user is told to pick a dimension first.
                        event.addCustomQFilter(new QFilter("number", "in", new String[]{"0"}));

                        this.getView().showTipNotification(
                                "请先选择“维度”。");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            event.setCancel(true);
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            TagTextFiledData data = this.getTagTextFiledData();

            // Rows are filled between beginInit and endInit, so the loaded values are treated as
            // initial data and not as user edits.
            this.getModel().beginInit();

            String value = data.getValue();
            if (StringUtils.isNotEmpty(value)) {
                // The stored value is the JSON list that btnOk writes, one map per row with the
                // keys dim, cp, vtx and vid.
                List<Map<String, Object>> list = (List<Map<String, Object>>) FAFUtils.cast(SerializationUtils.fromJsonStringToList(value, Map.class));

                // Existing rows are dropped so the new rows line up one-to-one with the list; ints
                // holds the new row indexes.
                this.getModel().deleteEntryData(ENTRYENTITY);
                int[] ints = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, list.size());
                for (int i = 0; i < ints.length; i++) {
                    Map<String, Object> map = list.get(i);
                    this.getModel().setValue(F_E_DIMENSION, map.get("dim"), ints[i]);
                    // The compare type is stored by its number (cp) and converted back to the enum
                    // id for the field.
                    this.getModel().setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.getEnum(String.valueOf(map.get("cp"))).getId(), ints[i]);
                    this.getModel().setValue(F_E_VALUE_TEXT, String.valueOf(map.get("vtx")), ints[i]);
                    this.getModel().setValue(F_E_VALUE_IDS, String.valueOf(map.get("vid")), ints[i]);
                }
            }

            // This sets fasindex, which beforeF7Select later reads as fasindex_id to build the
            // Index.
            this.getModel().setValue("fasindex", data.getParams().get("indexPk"));

            this.getModel().endInit();

            // When the caller opened the dialog in view status, the whole content panel is
            // disabled.
            if (OperationStatus.VIEW.name().equals(data.getStatus())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"contentpanel"});
            }
        }catch (Exception ex){
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try{
            ChangeDataDTO dto = new ChangeDataDTO(e);

            if (F_E_DIMENSION.equals(dto.getPropName())) {
                this.getModel().setValue(F_E_VALUE_TEXT, null);
                this.getModel().setValue(F_E_VALUE_IDS, null);
            } else if (F_E_VALUE_TEXT.equals(dto.getPropName()) && StringUtils.isBlank(dto.getNewValue())) {
                this.getModel().setValue(F_E_VALUE_IDS, null, dto.getRowIndex());
            }
        }catch (Exception ex){
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = getModel();

        if (F_E_VALUE_TEXT.equals(key)) {
            // The click acts on the current entry row, and a dimension_id of null or 0 counts as
            // no dimension.
            int rowIndex = model.getEntryCurrentRowIndex(ENTRYENTITY);
            Object pkvalue = model.getValue("dimension_id", rowIndex);

            if (pkvalue != null && !pkvalue.equals(0L)) {
                // The picker data is bound to the valuetext/valueids pair and seeded with the
                // row's current values.
                TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_IDS);
                data.pickValue(getModel());
                ViewHelper.showDimensionF7(this, pkvalue, data);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "IndexFilterDialogEdit_0", "fi-psa-formplugin",  new Object[]{}));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        this.getModel().beginInit();
        // Two callbacks are handled: the dimension value picker and a date-range dialog. Any other
        // action, or a null result, only refreshes the grid.
        if ("actionid_set_value_by_dialog".equals(actionId) && e.getReturnData() != null) {
            TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_IDS).cast(e.getReturnData());
            data.callBackValue(e.getReturnData());
            data.fillValue(getModel());
        } else if ("setdateRange".equals(actionId) && e.getReturnData() != null) {
            FAFDateRange dateRange = (FAFDateRange) e.getReturnData();
            // A date range is written to the current row, with its show text as the value text and
            // the range as the value ids.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            getModel().setValue(F_E_VALUE_TEXT, dateRange.getShowText(), rowIndex);
            getModel().setValue(F_E_VALUE_IDS, dateRange.getDateRange(), rowIndex);
        }
        this.getModel().endInit();
        // The grid is refreshed because the values were set during init.
        this.getView().updateView("entryentity");
    }

    /**
     * Returns the dimension_id of every row in order, including null for rows without a dimension.
     */
    private List<Object> getDimensionSettingIds(){
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);

        return entrys.stream()
                .map(dynamicObject -> dynamicObject.get(F_E_DIMENSION + "_id"))
                .collect(Collectors.toList());
    }

    @Override
    public void btnOk() {
        // Stops at the first row whose value ids are blank, and shows a tip without returning
        // anything to the parent. For two rows the text comes out as "<dim1> <compare text 1> AND
        // <dim2> <compare text 2>". Each compare text is the enum's format string with the row's
        // value text put in place of %s.
        TagTextFiledData data = getTagTextFiledData();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        StringBuilder sb = new StringBuilder();
        List<Map<String, Object>> list = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            DynamicObject entry = entryEntity.get(i);

            if (StringUtils.isBlank(entry.getString(F_E_VALUE_IDS))) {
                this.getView().showTipNotification(ResManager.loadKDString("值不能为空。", "IndexFilterDialogEdit_1", "fi-psa-formplugin",  new Object[]{}));
                return;
            }

            HashMap<String, Object> map = new HashMap<>();
            map.put("dim", entry.getLong("dimension_id"));
            sb.append(entry.getString("dimension.name"));
            String cp = entry.getString("comparetype.number");
            map.put("cp", cp);
            map.put("vtx", entry.getString(F_E_VALUE_TEXT));
            map.put("vid", entry.getString(F_E_VALUE_IDS));

            sb.append(" ")
                    .append(String.format(FAFParamsCompareEnum.getEnum(cp).getText(), entry.getString(F_E_VALUE_TEXT)));

            list.add(map);
        }
        // An empty grid returns an empty string as the value, not an empty JSON list.
        data.setValue(list.isEmpty() ? "" : SerializationUtils.toJsonString(list));
        data.setText(trimText(sb.toString()));

        // The whole data object is sent back as a JSON string.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
        this.getView().close();
    }
}
