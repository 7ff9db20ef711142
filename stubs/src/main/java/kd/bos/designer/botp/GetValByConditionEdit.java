/* Stand-in for the host platform: the designer's value-by-condition editor. Its entry (entryentity) holds
 * rows of select type, condition and formula (JSON, with their descriptions); it opens the setting
 * (CRValByConditions JSON) of the "crvalbyconditions" parameter. The condition and formula editors return
 * under the action ids "conditiondesc" and "formuladesc" into the current row; OK returns the rows as a
 * CRValByConditions JSON. */
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GetValByConditionEdit extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        Object json = getView().getFormShowParameter().getCustomParam("crvalbyconditions");
        if (json == null || String.valueOf(json).trim().isEmpty()) {
            return;
        }
        CRValByConditions setting = SerializationUtils.fromJsonString(String.valueOf(json), CRValByConditions.class);
        for (CRValByCondition item : setting.getConditions()) {
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("selecttype", item.getSelectType(), row);
            if (item.getCondition() != null) {
                getModel().setValue("condition", SerializationUtils.toJsonString(item.getCondition()), row);
                getModel().setValue("conditiondesc", item.getCondition().getDescription(), row);
            }
            if (item.getFormula() != null) {
                getModel().setValue("formula", SerializationUtils.toJsonString(item.getFormula()), row);
                getModel().setValue("formuladesc", item.getFormula().getExprTran(), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        CRValByConditions setting = new CRValByConditions();
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            CRValByCondition item = new CRValByCondition();
            item.setSelectType(row.getString("selecttype"));
            item.setCondition(SerializationUtils.fromJsonString(row.getString("condition"), CRCondition.class));
            item.setFormula(SerializationUtils.fromJsonString(row.getString("formula"), CRFormula.class));
            setting.getConditions().add(item);
        }
        getView().returnDataToParent(SerializationUtils.toJsonString(setting));
        getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof String)) {
            return;
        }
        String json = (String) e.getReturnData();
        int row = getModel().getEntryCurrentRowIndex(ENTRY);
        if ("conditiondesc".equals(e.getActionId())) {
            getModel().setValue("condition", json, row);
            getModel().setValue("conditiondesc", SerializationUtils.fromJsonString(json, CRCondition.class).getDescription(), row);
        } else if ("formuladesc".equals(e.getActionId())) {
            getModel().setValue("formula", json, row);
            getModel().setValue("formuladesc", SerializationUtils.fromJsonString(json, CRFormula.class).getExprTran(), row);
        }
    }
}
