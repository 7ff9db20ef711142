/*
 * Controls the similarity fields and the vector-model dropdown of a parameter form. When a new
 * record is created, the three threshold fields indexsimvalue, dimensionsimvalue and matchsimvalue
 * are editable only if similarity is "3", and the vectormodel combo is filled from a remote
 * service query. Later edits of similarity apply the same enable rule again. For any other
 * similarity value they also overwrite the thresholds with preset numbers. Edits that clear
 * decimalpoint or set it to zero restore that field's metadata default. queryIndexMethod is
 * static, so the combo items can be built without a form instance.
 */
package kd.fi.psa.formplugin.sysparam;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SysParamsPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(SysParamsPlugin.class);

    //这个是新增创建时的切入点，编辑时不走这个方法
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // A missing similarity value becomes an empty string, so the check below takes the
        // disabled branch instead of failing on the cast.
        String similarity = (String) (Objects.nonNull(model.getValue("similarity")) ? model.getValue("similarity") : "");
        if ("3".equalsIgnoreCase(similarity)) {
            view.setEnable(true, new String[]{"indexsimvalue", "dimensionsimvalue", "matchsimvalue"});
        } else {
            view.setEnable(false, new String[]{"indexsimvalue", "dimensionsimvalue", "matchsimvalue"});
        }
        
        // In the shown code the combo items are loaded only on this creation path. If the query
        // returns null, null is what reaches setComboItems.
        initIndexMethod();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // Only the first entry of the change set is read, so the handler acts on a single changed
        // row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        if ("similarity".equalsIgnoreCase(name)) {
            String value = Objects.nonNull(newValue) ? newValue.toString() : "";
            if ("3".equalsIgnoreCase(value)) {
                view.setEnable(true, new String[]{"indexsimvalue", "dimensionsimvalue", "matchsimvalue"});
            } else {
                view.setEnable(false, new String[]{"indexsimvalue", "dimensionsimvalue", "matchsimvalue"});

                // These are the fallback presets for values other than "1" and "2". Tracing the
                // branches: "1" gives 0.6000/0.6000/0.9500, "2" gives 0.4000/0.4000/0.9500, and
                // anything else keeps 0.8000/0.8000/0.9500. matchsimvalue is 0.9500 in every case.
                BigDecimal indexsimvalue = new BigDecimal("0.8000");
                BigDecimal dimensionsimvalue = new BigDecimal("0.8000");
                BigDecimal matchsimvalue = new BigDecimal("0.9500");

                if ("1".equalsIgnoreCase(value)) {
                    indexsimvalue = new BigDecimal("0.6000");
                    dimensionsimvalue = new BigDecimal("0.6000");
                    matchsimvalue = new BigDecimal("0.9500");
                } else if ("2".equalsIgnoreCase(value)) {
                    indexsimvalue = new BigDecimal("0.4000");
                    dimensionsimvalue = new BigDecimal("0.4000");
                    matchsimvalue = new BigDecimal("0.9500");
                }

                // Setting these fields raises propertyChanged again for each threshold. Their
                // names match neither check in this method, so the calls do not recurse.
                model.setValue("indexsimvalue", indexsimvalue);
                model.setValue("dimensionsimvalue", dimensionsimvalue);
                model.setValue("matchsimvalue", matchsimvalue);
            }
        }

        if ("decimalpoint".equalsIgnoreCase(name)) {
            if (newValue != oldValue) {
                // A cleared or zero value is replaced by the IntegerProp default. For example, if
                // the default is 2, clearing the field writes 2 back. If the default is itself
                // null or 0, the field is left empty or zero, which also prevents a loop through
                // this handler.
                if (newValue == null || (Integer) newValue == 0) {
                    DecimalEdit control = (DecimalEdit) getControl("decimalpoint");
                    IntegerProp prop = (IntegerProp) control.getProperty();
                    Integer defValue = (Integer) prop.getDefValue();
                    if (defValue != null && defValue != 0) {
                        model.setValue("decimalpoint", defValue);
                    }
                }
            }
        }

    }


    private void initIndexMethod() {
        // The vectormodel control is cast to ComboEdit, so it must be a combo field in the form
        // layout.
        ComboEdit indexMethod = (ComboEdit) this.getView().getControl("vectormodel");

        indexMethod.setComboItems(queryIndexMethod());
    }

    /**
     * 向量模型查询
     */
    public static List<ComboItem> queryIndexMethod() {
        // Returns null instead of a list in two cases: when the service answers without a data
        // entry, and when any exception is thrown (the exception is logged). Callers receive no
        // partial list.
        try {
            List<ComboItem> list = new ArrayList<>(16);
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai",
                "gai", "GaiRagService", "queryIndexMethod", new Object[]{});
            log.info("queryIndexMethod : {}", result);

            if (result == null || Objects.isNull(result.get("data"))) {
                return null;
            }

            // The data payload is serialised and parsed back as a List. Each element is then cast
            // to a LinkedHashMap, so the payload is read as a list of objects. Each object's name
            // becomes the item caption and its number becomes the stored value.
            List<Object> data = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result.get("data")), List.class);
            for (Object obj : data) {
                LinkedHashMap<String, String> linkedHashMap = (LinkedHashMap<String, String>) obj;
                String name = linkedHashMap.get("name");
                String number = linkedHashMap.get("number");

                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(name));
                comboItem.setValue(number);
                list.add(comboItem);
            }
            return list;
        } catch (Exception e) {
            log.error("queryIndexMethod exec error : ", e);
            return null;
        }

    }

}
