/*
 * Backs the form that adds or edits an OLAP-backed data source. The user first picks a data source
 * type and, for BCM or EPM, opens a parameter-setting picker whose result is stored as JSON in
 * paramsrc_tag, with a comma-joined display name in paramsrcname. Each row of the filter entry
 * then takes a dimension and then members of that dimension, and each choice is written back to
 * the current row by closedCallBack. getParamsSetting guards the dimension picker, the member
 * picker and the advanced toolbar item, so the calls must run in order: parameters, then
 * dimension, then members.
 */
package kd.fi.psa.formplugin.system.datasource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.common.FAFF7Return;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.driver.OlapRequestParam;
import kd.fi.psa.common.base.olap.driver.ParamBuilder;
import kd.fi.psa.common.base.olap.driver.bcm.BcmOlapRequest;
import kd.fi.psa.util.FAFF7Util;

/**
 * 数据源配置编辑类，<br>
 * 新增、编辑数据源（需要Olap支撑）时，由此类处理。
 */
public class DatasourceConfigEditOlap extends AbstractFormPlugin {

    private static final String FIELD_DATASOURCE_TYPE = "datasource_type";
    private static final String FIELD_DIMENSIONVAL = "dimensionval";
    public static final String PARAMNUMBER = "paramNumber";
    public static final String PARAMSRC_TAG = "paramsrc_tag";// 参数设置
    public static final String PARAMSRCNAME = "paramsrcname";// 数据来源
    private static final String FIELD_DIMENSION = "dimensionfield";// 维度字段
    private static final String FIELD_DIMENSIONTEXT = "dimensiontext";// 维度筛选值
    private static final String FIELD_DIMENSIONTEXT_TAG = "dimensiontext_tag";// 维度筛选值（实际数据存储用）
    /**
     * Filter entry: every row holds one dimension and its chosen members, and every picker and
     * callback reads or writes the current row of this entry.
     */
    private static final String ENTRY_FILTER = "entryentity";
    /**
     * This and ACTIONID_MEBER (plus the literal "dimreturn") are the close-callback action ids
     * that closedCallBack switches on to tell which picker returned.
     */
    private static final String ACTIONID_PARAMSRC = "paramsrcselected";// 参数设置 f7选择关闭后回调方法要判断的值
    private static final String ACTIONID_MEBER = "memberSelected";

    @Override
    public void registerListener(EventObject e) {
        // These three text fields are handled through click(), which opens a picker for each
        // instead of editing it in place.
        this.addClickListeners(new String[]{PARAMSRCNAME, FIELD_DIMENSIONVAL, FIELD_DIMENSION});
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
    }
    
    /**
     * The advanced-condition item is cancelled while no parameter setting is stored, because
     * filter conditions depend on the chosen source parameters.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
    	 String itemKey = evt.getItemKey();
         if("advconbaritemap".equals(itemKey)){
        	 String param = getParamsSetting();
        	 if(StringUtils.isEmpty(param)) {
        		 evt.setCancel(true);
        	 }
         }
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case PARAMSRCNAME:// 打开参数设置f7
                openParamSrc();
                break;
            case FIELD_DIMENSION:// 打开维度特征字段
                openDimensionF7();
                break;
            case FIELD_DIMENSIONVAL:// 打开维度特征字段值
                openMemberF7();
                break;
            default:break;
        }
    }

    /**
     * 打开维度特征字段F7
     */
    private void openDimensionF7() {
        String param = getParamsSetting();
        if (StringUtils.isEmpty(param)) {
            return;
        }
        // Collects the dimension ids already used by other rows so the picker can leave them out.
        // The current row's own dimension is skipped so it can be chosen again. Example: rows with
        // ids 10, 20 and 30, current row holding 20, gives {10, 30}.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
        Long dimensionid = (Long) this.getModel().getValue("dimensionid", rowIndex);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_FILTER);
        Set<Long> existDimId = new HashSet<>(entryentity.size());
        for (DynamicObject dynamicObject : entryentity) {
            long dimId = dynamicObject.getLong("dimensionid");
            if (dimId != dimensionid) {
                existDimId.add(dimId);
            }
        }
        String datasourceType = (String) this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        OlapFromServiceEnum anEnum = OlapFromServiceEnum.getEnum(datasourceType);
        // The picked dimension comes back through closedCallBack under the action id "dimreturn".
        DimensionSingleSelectFormPlugin.openF7(this,anEnum, param, existDimId, "dimreturn");
    }

    private void openMemberF7() {
        String param = getParamsSetting();
        if (StringUtils.isEmpty(param)) {
            return;
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
        // Members can only be listed for a known dimension, so the number written by the
        // "dimreturn" callback must be present first.
        String dimensionNumber = (String) this.getModel().getValue("dimensionnum", rowIndex);
        if (org.apache.commons.lang3.StringUtils.isBlank(dimensionNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度字段。",
            		    "FAFDatasourceConfigEditOlap_1", "fi-psa-formplugin", new Object[0]));
            return;
        }
        String dimensionName = (String) this.getModel().getValue("dimensionfield", rowIndex);
        // The full JSON is read from the tag field, not from dimensiontext, because dimensiontext
        // may be cut at 255 characters and would then no longer parse as a list.
        String dimensionText = (String) this.getModel().getValue("dimensiontext_tag", rowIndex);
        List<FAFF7Return> datas =
                JSON.parseObject(dimensionText, new TypeReference<List<FAFF7Return>>() {}.getType());
        // Stays null when nothing has been chosen yet, so no members are preselected in the
        // picker.
        Set<Long> selectIds = null;
        if(!CollectionUtils.isEmpty(datas)) {
        	selectIds = datas.stream().map(FAFF7Return::getId).collect(Collectors.toSet());
        }
        String datasourceType = (String) this.getModel().getValue(FIELD_DATASOURCE_TYPE);
		// Throws NullPointerException if the stored type matches no OlapFromServiceEnum constant,
		// instead of passing a null service on.
		OlapFromServiceEnum olapFromServiceEnum = Objects.requireNonNull(OlapFromServiceEnum.getEnum(datasourceType));
		// The request is built from the stored parameter JSON and then narrowed to the current
		// row's dimension number.
		OlapRequestParam olapRequestParam = ParamBuilder.getParam(olapFromServiceEnum, param);
		olapRequestParam.setDimNumber(dimensionNumber);
        DimMemberSelectFormPlugin.openF7(this,olapFromServiceEnum, dimensionName, olapRequestParam,
                ACTIONID_MEBER, selectIds);
    }

    /**
     * 打开参数设置f7
     */
    private void openParamSrc() {
        IDataModel model = this.getModel();
        String dataSrcType = (String) model.getValue(FIELD_DATASOURCE_TYPE);
        // No type chosen: a message is shown and no picker opens.
        if (StringUtils.isEmpty(dataSrcType)) {
            this.getView().showMessage(ResManager.loadKDString("请先选择数据源类型",
            		"FAFDatasourceConfigEditOlap_2", "fi-psa-formplugin", new Object[0]));
            return;
        }
        // Only BCM and EPM types have a parameter-setting form, so any other type returns without
        // a message.
        if (!DataSourceTypeEnum.BCM.getCode().equals(dataSrcType) &&
        	!DataSourceTypeEnum.EPM.getCode().equals(dataSrcType)) {
            return;
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("dataSourceType", dataSrcType);
        // The current serialized setting is sent along with the type so the setting form receives
        // the existing value.
        paramMap.put("dataSourceParamValue", model.getValue(PARAMSRC_TAG));
        
		FAFF7Util f7 = new FAFF7Util(this, ResManager.loadKDString("参数设置", "FAFDatasourceConfigEditOlap_3",
				"fi-psa-formplugin", new Object[0]), ACTIONID_PARAMSRC, paramMap);
		// The confirmed setting returns through closedCallBack under ACTIONID_PARAMSRC.
		f7.open("psa_srcparam_setting");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is read, which is the current row's new value for the
        // changed field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case FIELD_DIMENSION:// 维度联动控制
                // A new dimension makes the old member choice meaningless, so the member fields
                // are always cleared. The id and number are cleared only when the dimension is
                // emptied, because a non-empty choice has its id and number set by the "dimreturn"
                // callback.
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
				if (org.apache.commons.lang3.StringUtils.isBlank((String) newValue)) {
					this.getModel().setValue("dimensionid", null, rowIndex);
					this.getModel().setValue("dimensionnum", null, rowIndex);
				}
                this.getModel().setValue("dimensionval", null, rowIndex);
                this.getModel().setValue("dimensiontext", null, rowIndex);
                break;
            case FIELD_DIMENSIONVAL:
				rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
				if (org.apache.commons.lang3.StringUtils.isBlank((String) newValue)) {
					this.getModel().setValue("dimensiontext", null, rowIndex);
					this.getModel().setValue("dimensiontext_tag", null, rowIndex);
				}
                break;
            case PARAMSRCNAME:
                // Every filter row is removed on any change of source. Emptying the name also
                // clears the stored parameter JSON, so getParamsSetting then reports that
                // parameters are not set.
                this.getModel().deleteEntryData(ENTRY_FILTER);// 数据来源改变后清空维度筛选数据
				if (org.apache.commons.lang3.StringUtils.isBlank((String) newValue)) {
					this.getModel().setValue("paramsrc", null);
					this.getModel().setValue("paramsrc_tag", null);
				}
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IDataModel model = this.getModel();
        Object returnValue = e.getReturnData();// 参数设置确定之后返回的数据，key就是名字字段
        // With no return data nothing is written, whatever the action id.
        if (returnValue == null) {
            return;
        }
        switch (actionId) {
            case ACTIONID_PARAMSRC: // 参数设置-对应确定按钮
                Map returnData = (Map) returnValue;
                String dataSrcType = (String) model.getValue(FIELD_DATASOURCE_TYPE);
                // Display names are joined in the order system, model, dataset, and blanks are
                // skipped. Example: systemname "A", an empty modelname and datasetname "C" give
                // "A,C".
                List<String> fieldNumbers = Arrays.asList("system", "model", "dataset");
                StringBuilder strB = new StringBuilder();
                for (String fieldNumber : fieldNumbers) {
                    String name = (String) returnData.get(fieldNumber + "name");
                    if (StringUtils.isNotBlank(name)) {
                        if (strB.length() == 0) {
                            strB.append(name);
                        } else {
                            strB.append(',').append(name);
                        }
                    }
                }
                // For BCM the cube number is looked up from the returned system id and added to
                // the map under "cube", so it is part of the stored JSON.
                if (DataSourceTypeEnum.BCM == DataSourceTypeEnum.getEnum(dataSrcType)) {
                    BcmOlapRequest bcmOlapRequest = new BcmOlapRequest();
                    String cube = bcmOlapRequest.getModelNumber((Long) returnData.get("system"));
                    returnData.put("cube", cube);
                }
                String paramSrc = SerializationUtils.toJsonString(returnData);
                model.setValue(PARAMSRC_TAG, paramSrc);
                // The complete map goes into the tag field, while the display name is cut to its
                // first 255 characters.
                model.setValue(PARAMSRCNAME, strB.length() > 255 ? strB.substring(0, 255) : strB.toString());
                break;
            case ACTIONID_MEBER:
            	 // An empty value or the string "[]" means no members were chosen, so the row
            	 // keeps its previous values.
            	 if(ObjectUtils.isEmpty(returnValue) || "[]".equals(returnValue)) {
            		 return;
            	 } 
            	 int filterEntryIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                 List<FAFF7Return> datas = JSON.parseObject(returnValue.toString(), new TypeReference<List<FAFF7Return>>() {}.getType());
                 // 维度成员名称
                 StringBuilder name = new StringBuilder();
                 // Each name is followed by a comma and the last comma is then removed. Example: X
                 // and Y give "X,Y," and then "X,Y".
                 datas.forEach(dto -> name.append(dto.getName()).append(","));
                 String bcmModel = name.substring(0, name.length() - 1);
                 String text = JSON.toJSONString(datas);
                 // The display fields are cut to 1024 and 255 characters. dimensiontext_tag keeps
                 // the uncut JSON that openMemberF7 parses to preselect members.
                 this.getModel().setValue("dimensionval", bcmModel.length() > 1024 ? bcmModel.substring(0, 1024) : bcmModel, filterEntryIndex);
                 this.getModel().setValue("dimensiontext", text.length() > 255 ? text.substring(0, 255) : text, filterEntryIndex);
                 this.getModel().setValue("dimensiontext_tag", text, filterEntryIndex);
                 break;
            case "dimreturn":
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
            	// Unlike the member callback, which returns a JSON string, this callback returns
            	// an FAFF7Return object directly, and its name, id and number fill the row.
            	FAFF7Return faff7Return = (FAFF7Return) returnValue;
            	this.getModel().setValue("dimensionfield", faff7Return.getName(), rowIndex);
            	this.getModel().setValue("dimensionid", faff7Return.getId(), rowIndex);
            	this.getModel().setValue("dimensionnum", faff7Return.getNumber(), rowIndex);
                break;
            default:
                break;
        }

    }

    /**
     * Returns the stored parameter JSON, or "" when none is stored; callers treat "" as a signal
     * to stop. The tip is shown only for BCM and EPM types, because other types have no parameter
     * setting to make.
     */
    private String getParamsSetting() {
        String param = (String) this.getModel().getValue(PARAMSRC_TAG);
        if (ObjectUtils.isEmpty(param)) {
            Object value = this.getModel().getValue(FIELD_DATASOURCE_TYPE);
            if (DataSourceTypeEnum.BCM.getCode().equals(value) ||
            	DataSourceTypeEnum.EPM.getCode().equals(value)) {
                String tip = ResManager.loadKDString("请先进行参数设置。",
                		"FAFDatasourceConfigEditOlap_0", "fi-psa-formplugin", new Object[0]);
                this.getView().showTipNotification(tip);
            }
            return "";
        }
        return param;
    }
}
