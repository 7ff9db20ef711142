/*
 * Keeps the number and property fields of a dimension-sync form in step with the chosen source,
 * and blocks saving when the chosen base data entity cannot be synchronised. propertyChanged
 * reacts to fieldtype and the two source pickers by resetting or copying values. beforeDoOperation
 * checks the picked dimension source against its entity metadata, and does so only on save.
 */
package kd.fi.psa.formplugin.system;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.common.base.qfilter.EntityTypeWrapper;

public class DimensionSynFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        IDataModel model = this.getModel();
        String propName = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        // Only the first change-set entry is read, so a change with several rows reacts to row 0
        // alone.
        Object propValue = valueSet[0].getNewValue();
        if ("fieldtype".equalsIgnoreCase(propName)) {
            // A new field type makes both earlier source picks invalid, so both are cleared. The
            // derived fields are set to a single space rather than null, the same value written
            // when a source is cleared below.
            model.setValue("dimensionsource", null);
            model.setValue("assistantsource", null);
            model.setValue("fieldnumber", " ");
            model.setValue("fieldproperty", " ");
        } else if ("dimensionsource".equals(propName) || "assistantsource".equals(propName)) {
            if (propValue != null) {
                DynamicObject dy = (DynamicObject) propValue;
                // A dimension source supplies its number. An assistant source supplies its primary
                // key as text, so a key of 1001 becomes "1001". Both use name for fieldproperty.
                if ("dimensionsource".equals(propName)) {
                    model.setValue("fieldnumber", dy.getString("number"));
                    model.setValue("fieldproperty", dy.getString("name"));
                }
                if ("assistantsource".equals(propName)) {
                    model.setValue("fieldnumber", String.valueOf(dy.getPkValue()));
                    model.setValue("fieldproperty", dy.getString("name"));
                }
            } else {
                model.setValue("fieldnumber", " ");
                model.setValue("fieldproperty", " ");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        Object dimensionsource = model.getValue("dimensionsource");
        Object fieldtype = model.getValue("fieldtype");

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The check runs only for save, only when fieldtype is exactly "Basedata", and only when a
        // dimension source is chosen. The source's number is used as an entity name, and the
        // entity must declare modifytime; otherwise a tip is shown and the save is cancelled.
        if ("save".equals(operateKey) && "Basedata".equals(fieldtype) && Objects.nonNull(dimensionsource)) {
            DynamicObject entityDy = (DynamicObject) dimensionsource;
            EntityTypeWrapper entityTypeWrapper = new EntityTypeWrapper(entityDy.getString("number"));
            if (!entityTypeWrapper.containsProperty("modifytime")) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持同步该基础资料。", "DimensionSynFormPlugin_2", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }


}
