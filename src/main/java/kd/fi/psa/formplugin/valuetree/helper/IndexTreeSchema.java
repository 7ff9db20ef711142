/*
 * Drives the value-tree page's exchange with its custom front-end control and builds index labels
 * on the form. Event data arrives as a JSON array of {code, data} items; each item is turned into
 * an action and its parameter, the actions run in array order against the form view, and their
 * results go back to the control named by designerNumber under the key "result". The view and
 * control key are fixed when the instance is built, so one instance serves one control. addLabel
 * is a separate static helper that adds a coloured label panel for an index to a container on the
 * view.
 */
package kd.fi.psa.formplugin.valuetree.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.fi.psa.business.diagnosis.index.param.EventParam;
import kd.fi.psa.business.diagnosis.index.result.ActionEventResult;
import kd.fi.psa.common.diagnosis.enums.IndexActionEnum;
import kd.fi.psa.formplugin.valuetree.event.EventAction;
import kd.fi.psa.formplugin.valuetree.event.EventActionFactory;
import kd.fi.psa.formplugin.valuetree.event.EventParamFactory;

public class IndexTreeSchema {

    private final IFormView view;
    /**
     * Key of the custom control that receives every result map through returnData.
     */
    private final String designerNumber;

    private IndexTreeSchema(IFormView view, String designerNumber) {
        this.view = view;
        this.designerNumber = designerNumber;
    }

    public static IndexTreeSchema build(IFormView view, String designerNumber) {
        return new IndexTreeSchema(view, designerNumber);
    }

    /**
     * Blank input is ignored. Otherwise every action runs in order and its result is tagged with
     * the action's enum code. Any failure, including parse errors from buildOrderlyEventActions,
     * sends one failed result to the control and is then rethrown.
     */
    public void executeActionEvent(String eventData) {
        try {
            if (StringUtils.isBlank(eventData)) {
                return;
            }
            List<ActionEventResult> results = new ArrayList<>(2);
            for (Map.Entry<EventAction<EventParam>, EventParam> entry : buildOrderlyEventActions(eventData).entrySet()) {
                EventAction<EventParam> eventAction = entry.getKey();
                EventParam eventParam = entry.getValue();
                ActionEventResult actionEventResult = eventAction.doEvent(view, eventParam);
                // A null result stops the whole batch at once: results gathered so far are
                // discarded and nothing is sent to the control.
                if (actionEventResult == null) {
                    return;
                }
                // The code is stamped on the result here, so the front end can tell which action
                // each entry in the result list belongs to.
                actionEventResult.setCode(eventAction.getEventEnum().getCode());
                results.add(actionEventResult);
            }
            // 返回
            Map<String, Object> returnData = new LinkedHashMap<>();
            returnData.put("result", results);
            returnData(returnData);
        } catch (Exception exception) {
            Map<String, Object> returnData = new LinkedHashMap<>();
            returnData.put("result", Collections.singletonList(ActionEventResult.of(false,
                    exception.getMessage(), exception)));
            returnData(returnData);
            // The failure result is sent before rethrowing, so the control still hears about the
            // error when the exception ends the request.
            throw new KDBizException(exception.getMessage());
        }
    }

    public void returnData(Map<String, Object> returnData) {
        CustomControl customControl = view.getControl(designerNumber);
        customControl.setData(returnData);
    }

    /**
     * The LinkedHashMap keeps the JSON array order, which sets the order the actions run in.
     * Because the map is keyed by action object, two items that give equal action keys leave one
     * entry: it keeps its first position but holds the later item's parameter.
     */
    public Map<EventAction<EventParam>, EventParam> buildOrderlyEventActions(String eventData) {
        Map<EventAction<EventParam>, EventParam> eventActionsAndParamMap = new LinkedHashMap<>(2);
        // Input that is not a JSON array fails here. Inside executeActionEvent that failure is
        // reported as a failed result.
        JSONArray jsonArray = JSONObject.parseArray(eventData);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String code = jsonObject.getString("code");
            String data = jsonObject.getString("data");
            IndexActionEnum indexActionEnum = IndexActionEnum.getEnumByCode(code);
            eventActionsAndParamMap.put(EventActionFactory.get(indexActionEnum),
                    EventParamFactory.get(indexActionEnum, data));
        }
        return eventActionsAndParamMap;
    }

    /**
     * A null index does nothing. Otherwise the method may switch some controls' visibility, then
     * appends one flex panel holding a single label to the container whose key is apInfo.
     */
    public static void addLabel(DynamicObject index,String apInfo,String color,IFormView view) {
        if (index==null){
            return;
        }
        // Only the two known container keys change visibility. Any other apInfo still gets the
        // label but leaves visibility as it was.
        if ("topindexap".equals(apInfo)) {
            view.setVisible(Boolean.TRUE, new String[]{"addsubindex", "topindexchange"});
            view.setVisible(Boolean.FALSE, new String[]{"addindex", "tipsap"});
        }else if ("subindexap".equals(apInfo)){
            view.setVisible(Boolean.TRUE, new String[]{"subchangeap","subindexap"});
            view.setVisible(Boolean.FALSE, new String[]{"tipsap", "addsubindex"});
        }
        // The index id is used as the panel key and as the label's id and key, so it must be
        // unique among the controls on the view.
        String labelKey = index.getString("id");
        // The label text is the number, a space, then the localised name. The name property is
        // cast to OrmLocaleValue, so it must hold that type.
        String name=index.getString("number")+" "+((OrmLocaleValue)index.get("name")).getLocaleValue();
        Container container= (Container)view.getControl(apInfo);
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(labelKey);
        headPanelAp.setAlignContent("center");
        Map<String, Object> customProperties = new HashMap<>(10);
        customProperties.put("w", new LocaleString("90%"));
        customProperties.put("h", new LocaleString("28px"));
        // The caller's color string is stored unchanged as the panel's "bc" property, next to the
        // fixed width, height, "gr" and "rd" values.
        customProperties.put("bc", color);
        customProperties.put("gr", "0");
        customProperties.put("rd", "2px");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("8px");
        margin.setLeft("12px");
        margin.setRight("12px");
        style.setMargin(margin);
        headPanelAp.setStyle(style);
        headPanelAp.setCustomProperties(customProperties);

        LabelAp label1 = new LabelAp();
        label1.setId(labelKey);
        label1.setKey(labelKey);
        label1.setName(new LocaleString(name));
        label1.setParentId(apInfo);
        Style style2 = new Style();
        Margin margin2 = new Margin();
        margin2.setLeft("12px");
        margin2.setRight("12px");
        style2.setMargin(margin2);
        label1.setStyle(style2);
        headPanelAp.getItems().add(label1);
        List<Map<String,Object>> items=new ArrayList<>();
        // createControl turns the panel metadata, including its child label, into the map form
        // that addControls appends to the container.
        items.add(headPanelAp.createControl());
        container.addControls(items);
    }
}
