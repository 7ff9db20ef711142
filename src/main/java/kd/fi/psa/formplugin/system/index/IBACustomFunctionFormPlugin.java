/*
 * Lets the user pick an index function from a card list and sends its insertion template back to
 * the calling form. When the form opens, afterCreateNewData fills the card entry with enabled
 * functions and shows the first row's description. A row click shows that row's description in the
 * Html control and enables the OK button. Clicking OK reads the current row's code, looks up its
 * template and returns it as JSON to the parent view before closing.
 */
package kd.fi.psa.formplugin.system.index;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 指标函数选择
 */
public class IBACustomFunctionFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String BTNOK = "btnok";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Keys are lower-case function codes, matching the lower-casing in click; values are the text
     * inserted into the caller's expression.
     */
    private static final Map<String ,String> FUNCTION_INSERT_MAP = new HashMap<>(16);
    static {
        FUNCTION_INSERT_MAP.put("offset" ,"offset(index,value)");
        FUNCTION_INSERT_MAP.put("power" ,"power(index,value)");
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button's clicks reach click; row selection is handled through entryRowClick
        // on the card entry.
        this.addClickListeners(new String[]{BTNOK});
        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if (BTNOK.equals(controlKey)) {
            IDataModel model = getModel();
            int rowEntry = model.getEntryCurrentRowIndex(ENTRYENTITY);
            // Lower-casing lets a stored code such as "OFFSET" still match the "offset" key.
            String functionName = model.getValue("functioncode" ,rowEntry).toString().toLowerCase();
            // A code with no entry in FUNCTION_INSERT_MAP puts a null value under "function".
            Map<String ,String> returnMap = Collections.singletonMap("function", FUNCTION_INSERT_MAP.get(functionName));
            getView().returnDataToParent(SerializationUtils.toJsonString(returnMap));
            getView().close();
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only enabled functions are listed, ordered by number, so entry row order follows that
        // order.
        DynamicObjectCollection list = QueryServiceHelper.query("psa_indexfunction" ,"number,description" ,new QFilter("enable" ,"=" ,"1").toArray() ,"number");
        // With no enabled functions, no rows are added and the OK button state is left unchanged.
        if(!list.isEmpty()){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject obj : list) {
                DynamicObject entry = entrys.addNew();
                entry.set("functioncode" ,obj.getString("number"));
                entry.set("funtiondesc" ,obj.getString("description"));
            }
            // Row 0 is shown first, but OK stays disabled until the user clicks a row.
            setFunctionDesc(0);
            getView().setEnable(false ,BTNOK);

        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Object source = evt.getSource();
        // Only clicks from the card entry keyed ENTRYENTITY change the description and enable OK.
        if (source instanceof CardEntry) {
            String entryKey = ((CardEntry) source).getEntryKey();
            if (ENTRYENTITY.equals(entryKey)) {
                IDataModel model = getModel();
                int rowEntry = model.getEntryCurrentRowIndex(ENTRYENTITY);
                setFunctionDesc(rowEntry);
                getView().setEnable(true ,BTNOK);
            }
        }
    }
    private void setFunctionDesc(int rowEntry){
        Html html = getView().getControl("htmlap");
        html.setConent((String)getModel().getValue("funtiondesc" ,rowEntry));
    }
}
