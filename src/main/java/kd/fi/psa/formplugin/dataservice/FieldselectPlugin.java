/*
 * Fills a selectable grid of report fields from one of three sources and returns the user's picks
 * to the calling form. afterCreateNewData reads the "dataSource" custom parameter and dispatches
 * to one init method, which loads the record whose id is in "modelId". Each init method builds
 * rows of name, display name and data type, skips any name already in the "selectfields" JSON
 * array, and batch-loads the rows into entryentity. afterBindData then preselects the row matching
 * "currentField". On btnok the selected rows are returned as DataServiceFieldDTO objects, unless a
 * 30-row limit computed with the "rowcount" parameter is exceeded.
 */
package kd.fi.psa.formplugin.dataservice;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.DateProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.helper.dataservice.DataServiceFieldDTO;
import kd.fi.psa.common.base.designer.enums.FieldLang;

/**
 * 报表字段选择插件
 *
 */
public class FieldselectPlugin extends AbstractFormPlugin{
    private static final String FIELD_ENTRYENTITY = "entryentity";
    private static final String CONTROL_BTNOK = "btnok";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String dataSource = (String)customParams.get("dataSource");
        // "0" reads a psa_analysismodel, "1" a psa_fasindex and "2" a psa_indexmodel. Any other
        // value, including null, leaves the grid empty.
        if("0".equals(dataSource)){
            //数据分析
            initAnalysisModel();
        }else if("1".equals(dataSource)){
            //指标.维度
            initFasIndex();
        }else if("2".equals(dataSource)){
            //指标
            initIndexModel();
        }


    }

    /**
     * Builds rows from the analysis model's dimension entries, then from its measure entries. A
     * dimension entry with sub-field names expands into one row per sub-field, named
     * "dimNumber.fieldKey". An entry without sub-fields becomes a single row, but only for
     * dimension types "3", "5" and "6". The caller must supply selectfields and modelId, and the
     * model must exist.
     */
    public void initAnalysisModel(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray selectFields = (JSONArray)customParams.get("selectfields");
        Long modelId = (Long)customParams.get("modelId");

        DynamicObject modelDyn = BusinessDataServiceHelper.loadSingleFromCache(modelId,"psa_analysismodel");

        DynamicObjectCollection dimensionEntry =  modelDyn.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry =  modelDyn.getDynamicObjectCollection("measure_entry");

        TableValueSetter tvs = new TableValueSetter();
        tvs.addField("name");
        tvs.addField("displayname");
        tvs.addField("datatype");

        //预先批量加载分录引用的维度，避免重复加载
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(dimensionEntry.stream().map(x -> x.getLong("dimension_id")).distinct().toArray(), "psa_dimension");

        for (DynamicObject dimEntry:dimensionEntry){

            long dimensionId = dimEntry.getLong("dimension_id");
            // dimensionMap is keyed by the Long ids passed to loadFromCache, so the autoboxed long
            // finds the preloaded dimension without another load.
            DynamicObject dimension = dimensionMap.get(dimensionId);
            String dimNumber = dimension.getString("number");
            String dimName = dimension.getString("name");
            String dimensionType = dimension.getString("dimensiontype");

            //解析字段
            if(StringUtils.isNotBlank(dimEntry.getString("field_name"))){
                String fieldName = dimEntry.getString("field_name");
                String fieldNumberTag = dimEntry.getString("field_number_tag");

                // Names and keys are paired by position: the i-th display name labels the i-th
                // field key. For example, field_name "Code,Title" with field_number_tag
                // "number,name" produces "Dim.Code" for "dim.number". The name list therefore
                // needs at least as many parts as the key list.
                String[] nameSplit = fieldName.split(",");
                String[] numberSplit = fieldNumberTag.split(",");

                // Sub-field expansion applies only to dimension types "1", "2" and "4". Other
                // types that carry a field_name are skipped entirely and do not even get a single
                // row.
                if(!"1".equals(dimensionType)&&!"2".equals(dimensionType)&&!"4".equals(dimensionType)){
                    continue;
                }
                //将用户选择的字段，和表中所有字段取交集，来获取字段信息
                //1：获取表中所有字段信息，数据类型
                DynamicObject dimensionBaseData = "2".equals(dimensionType)?dimensionMap.get(Long.valueOf(dimensionId)).getDynamicObject("assistantsource"):dimensionMap.get(Long.valueOf(dimensionId)).getDynamicObject("dimensionsource");
                // Type "2" reads its fields from bos_assistantdata_detail. The other types read
                // the entity whose number is stored on the dimension's dimensionsource.
                String billEntity = "2".equals(dimensionType)? "bos_assistantdata_detail":dimensionBaseData.getString("number");
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

                //2：用选择的字段标识到allFields中取字段，能取到说明表中有这个字段
                for(int i=0;i<numberSplit.length;i++){
                    // A chosen key that the entity does not define is dropped silently, so only
                    // keys present in both lists produce rows.
                    IDataEntityProperty property = allFields.get(numberSplit[i]);
                    if(property == null){
                        //说明用户选择的字段不在表中所有字段中
                        continue;
                    }
                    String type = null;
                    Class<?> propertyType = property.getPropertyType();

                    // Maps the property's Java type to the grid's datatype string. A type matching
                    // no branch leaves datatype null. Date properties are split by kind: a
                    // DateProp gives "Date", and any other date property gives "Datetime".
                    if (String.class.isAssignableFrom(propertyType) || ILocaleString.class.isAssignableFrom(propertyType)) {
                        type = "string";
                    } else if (Integer.class.isAssignableFrom(propertyType)) {
                        type = "int";
                    } else if (Long.class.isAssignableFrom(propertyType) || Double.class.isAssignableFrom(propertyType) || BigDecimal.class.isAssignableFrom(propertyType) ) {
                        type = "number";
                    } else if (boolean.class.isAssignableFrom(propertyType) || Boolean.class.isAssignableFrom(propertyType)) {
                        type = "Boolean";
                    } else if (Date.class.isAssignableFrom(propertyType)) {
                        if(property instanceof DateProp ){
                            type = "Date";
                        }else{
                            type = "Datetime";
                        }
                    }

                    // Sub-field rows are filtered by the combined key, such as "dept.name", so a
                    // bare dimension number in selectfields does not hide that dimension's
                    // sub-fields.
                    if(!selectFields.contains(dimNumber+"."+numberSplit[i])){
                        tvs.addRow(new Object[] {dimNumber+"."+numberSplit[i],dimName+"."+nameSplit[i],type});
                    }
                }
            }else {
                // A dimension without sub-fields is filtered by its own number.
                if(selectFields.contains(dimNumber)){
                    continue;
                }
                //如果是字符型，日期型，可以直接使用
                if("3".equals(dimensionType)||"6".equals(dimensionType)){
                    tvs.addRow(new Object[] {dimNumber,dimName,"string"});
                }else if("5".equals(dimensionType)){
                    // A datetype of "0" yields "Datetime"; anything else, including null, yields
                    // "Date".
                    String dateType = dimensionMap.get(dimensionId).getString("datetype");
                    //日期时间传Datetime类型，否则传Date类型
                    tvs.addRow(new Object[] {dimNumber,dimName,"0".equals(dateType)?"Datetime":"Date"});
            }
            }
        }


        // Every measure becomes a "number" row, filtered by its measure.number.
        for(DynamicObject measure:measureEntry){
            if(selectFields.contains(measure.getString("measure.number"))){
                continue;
            }
            tvs.addRow(new Object[] {measure.getString("measure.number"),measure.getString("measure.name"),"number"});
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        // Rows go in as one batch between beginInit and endInit, and updateView then refreshes the
        // grid. All three init methods end with this same sequence.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", tvs);
        model.endInit();

        this.getView().updateView("entryentity");

    }
    /**
     * Reads the dimensions of a psa_fasindex (the id still arrives as "modelId") through
     * FAFIndexBusinessHelper.loadAllDimensionIds. They are never expanded into sub-fields: types
     * "1", "2", "3", "4" and "6" each become one "string" row, and type "5" becomes one date row.
     * Rows follow the iteration order of the map returned by loadFromCache, not any entry order.
     */
    public void initFasIndex(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray selectFields = (JSONArray)customParams.get("selectfields");
        Long indexId = (Long)customParams.get("modelId");
        DynamicObject modelDyn = BusinessDataServiceHelper.loadSingleFromCache(indexId,"psa_fasindex");
        List<Object> pkIds = FAFIndexBusinessHelper.loadAllDimensionIds(modelDyn.getPkValue());
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkIds.toArray(), "psa_dimension");

        TableValueSetter tvs = new TableValueSetter();
        tvs.addField("name");
        tvs.addField("displayname");
        tvs.addField("datatype");
        for (DynamicObject dimension:dimensionMap.values()){
            // Dimensions are filtered by their number, as in the non-expanded branch of the other
            // sources.
            if(selectFields.contains(dimension.getString("number"))){
                continue;
            }
            String dimNumber = dimension.getString("number");
            String dimName = dimension.getString("name");
            String dimensionType = dimension.getString("dimensiontype");
            //如果是字符型，日期型，可以直接使用

            //基础资料型、辅助资料型按字符型处理
            if("1".equals(dimensionType)||"2".equals(dimensionType)||"4".equals(dimensionType)||"3".equals(dimensionType)||"6".equals(dimensionType)){
                tvs.addRow(new Object[] {dimNumber,dimName,"string"});
            }else if("5".equals(dimensionType)){
                String dateType = dimension.getString("datetype");
                //日期时间传Datetime类型，否则传Date类型
                tvs.addRow(new Object[] {dimNumber,dimName,"0".equals(dateType)?"Datetime":"Date"});
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", tvs);
        model.endInit();

        this.getView().updateView("entryentity");
    }

    /**
     * Does the same per-dimension expansion as initAnalysisModel, but reads psa_indexmodel's
     * dimensionentry through its fieldname and fieldnumber columns. There are no measures; instead
     * three fixed FieldLang rows are appended at the end.
     */
    public void initIndexModel(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray selectFields = (JSONArray)customParams.get("selectfields");
        Long modelId = (Long)customParams.get("modelId");

        DynamicObject modelDyn = BusinessDataServiceHelper.loadSingleFromCache(modelId,"psa_indexmodel");

        DynamicObjectCollection dimensionEntry =  modelDyn.getDynamicObjectCollection("dimensionentry");

        TableValueSetter tvs = new TableValueSetter();
        tvs.addField("name");
        tvs.addField("displayname");
        tvs.addField("datatype");

        //预先批量加载分录引用的维度，避免重复加载
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(dimensionEntry.stream().map(x -> x.getLong("dimension_id")).distinct().toArray(), "psa_dimension");

        for (DynamicObject dimEntry:dimensionEntry){
            long dimensionId = dimEntry.getLong("dimension_id");
            DynamicObject dimension = dimensionMap.get(dimensionId);
            String dimNumber = dimension.getString("number");
            String dimName = dimension.getString("name");
            String dimensionType = dimension.getString("dimensiontype");

            //解析字段
            if(StringUtils.isNotBlank(dimEntry.getString("fieldname"))){
                String fieldName = dimEntry.getString("fieldname");
                String fieldNumberTag = dimEntry.getString("fieldnumber");
                String[] nameSplit = fieldName.split(",");
                String[] numberSplit = fieldNumberTag.split(",");
                // As in the analysis variant, only types "1", "2" and "4" expand. Other types with
                // a fieldname produce no row.
                if(!"1".equals(dimensionType)&&!"2".equals(dimensionType)&&!"4".equals(dimensionType)){
                    continue;
                }

                //将用户选择的字段，和表中所有字段取交集，来获取字段信息
                //1：获取表中所有字段信息，数据类型
                DynamicObject dimensionBaseData = "2".equals(dimensionType)?dimensionMap.get(Long.valueOf(dimensionId)).getDynamicObject("assistantsource"):dimensionMap.get(Long.valueOf(dimensionId)).getDynamicObject("dimensionsource");
                // Type "2" again resolves to bos_assistantdata_detail, and other types resolve to
                // the dimensionsource entity.
                String billEntity = "2".equals(dimensionType)? "bos_assistantdata_detail":dimensionBaseData.getString("number");

                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

                //2：用选择的字段标识到allFields中取字段，能取到说明表中有这个字段
                for(int i=0;i<numberSplit.length;i++){
                    IDataEntityProperty property = allFields.get(numberSplit[i]);
                    if(property == null){
                        continue;
                    }
                    String type = null;
                    Class<?> propertyType = property.getPropertyType();

                    // This mapping differs from initAnalysisModel: every date-typed property
                    // becomes "Date" whatever its kind, so "Datetime" never appears for sub-fields
                    // here.
                    if (String.class.isAssignableFrom(propertyType) || ILocaleString.class.isAssignableFrom(propertyType)) {
                        type = "string";
                    } else if (Integer.class.isAssignableFrom(propertyType)) {
                        type = "int";
                    } else if (Long.class.isAssignableFrom(propertyType) || Double.class.isAssignableFrom(propertyType) || BigDecimal.class.isAssignableFrom(propertyType) ) {
                        type = "number";
                    } else if (Date.class.isAssignableFrom(propertyType)) {
                        type = "Date";
                    } else if (boolean.class.isAssignableFrom(propertyType) || Boolean.class.isAssignableFrom(propertyType) ) {
                        type = "Boolean";
                    }
                    // Sub-field rows are skipped by combined key, matching the format the returned
                    // name carries.
                    if(!selectFields.contains(dimNumber+"."+numberSplit[i])){
                        tvs.addRow(new Object[] {dimNumber+"."+numberSplit[i],dimName+"."+nameSplit[i],type});
                    }

                }
            }else {
                //else 的情况涵盖不带子字段类型的
                if(selectFields.contains(dimNumber)){
                    continue;
                }
                //如果是字符型，日期型，可以直接使用
                if("3".equals(dimensionType)||"6".equals(dimensionType)){
                    tvs.addRow(new Object[] {dimNumber,dimName,"string"});
                }else if("5".equals(dimensionType)){
                    String dateType = dimensionMap.get(dimensionId).getString("datetype");
                    // A datetype of "0" gives "Datetime"; any other value gives "Date".
                    tvs.addRow(new Object[] {dimNumber,dimName,"0".equals(dateType)?"Datetime":"Date"});
                }
            }

        }

        //指标加三个默认字段：业务主键、值类型、指标值
        if(!selectFields.contains(FieldLang.index_pk.toString())){
            // Each fixed row is checked on its own against selectfields, using the FieldLang
            // constant's string form as both key and returned name.
            tvs.addRow(new Object[] {FieldLang.index_pk.toString(),FieldLang.index_pk.getName().toString(),"string"});
        }
        if(!selectFields.contains(FieldLang.index_valuetype.toString())){
            tvs.addRow(new Object[] {FieldLang.index_valuetype.toString(),FieldLang.index_valuetype.getName().toString(),"string"});
        }
        if(!selectFields.contains(FieldLang.index_value.toString())){
            tvs.addRow(new Object[] {FieldLang.index_value.toString(),FieldLang.index_value.getName().toString(),"number"});
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        model.beginInit();
        model.batchCreateNewEntryRow(FIELD_ENTRYENTITY, tvs);
        model.endInit();

        this.getView().updateView(FIELD_ENTRYENTITY);
    }

    /**
     * Runs after the grid has been filled, so the row whose name equals currentField can be
     * highlighted. Only the first match is selected. If currentField was listed in selectfields,
     * the init methods left it out, no row matches, and nothing is preselected.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        EntryGrid entryGrid = this.getControl(FIELD_ENTRYENTITY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object currentField = customParams.get("currentField");
        if(currentField!=null&&StringUtils.isNotEmpty(currentField.toString())) {
            String currentFieldName = currentField.toString();

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FIELD_ENTRYENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynObj = (DynamicObject)entryEntity.get(i);
                if(currentFieldName.equals(dynObj.getString("name"))){
                    entryGrid.selectRows(i);
                    return;
                }
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CONTROL_BTNOK);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only btnok is handled; other clicks just reach the base class.
        if(CONTROL_BTNOK.equals(control.getKey())){

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A missing currentField becomes "", so the front-of-list check below matches no real
            // field name.
            String currentField = customParams.get("currentField")==null?"":customParams.get("currentField").toString();
            EntryGrid entryGrid = view.getControl(FIELD_ENTRYENTITY);

            DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_ENTRYENTITY);

            int[] selectRows = entryGrid.getSelectRows();

            List<DataServiceFieldDTO> result = null;
            // With no selection the result is an empty immutable list. It still goes through the
            // row-limit check and is returned to the parent.
            if(selectRows==null||selectRows.length==0){
                result = Collections.emptyList();
            }else {
                result =new ArrayList<>(selectRows.length*2);
                for(int selectRow :selectRows){
                    DynamicObject dynObj = (DynamicObject)entryEntity.get(selectRow);
                    String fieldName = dynObj.getString("name");
                    // Rows keep grid selection order, except that the row matching currentField is
                    // inserted at index 0. For example, selecting rows b, a, c with currentField
                    // "a" returns a, b, c.
                    if(currentField.equals(fieldName)){
                        result.add(0,new DataServiceFieldDTO(dynObj.getString("displayname"),fieldName,dynObj.getString("datatype")));
                    }else {
                        result.add( new DataServiceFieldDTO(dynObj.getString("displayname"),fieldName,dynObj.getString("datatype")));
                    }
                }
            }

            //判断行数，字段分录不能超过30行
            int rowCount = getView().getFormShowParameter().getCustomParam("rowcount")==null?0:Integer.parseInt(getView().getFormShowParameter().getCustomParam("rowcount").toString());
            // A missing rowcount counts as 0. The limit check is rowcount + selections - 1 > 30:
            // rowcount 28 with 3 selections gives 30 and is accepted, while 4 selections give 31,
            // show the tip, and keep the dialog open with nothing returned.
            if(rowCount+result.size()-1>30){
                getView().showTipNotification(ResManager.loadKDString("字段页签分录已超出30行，请重新选择。","FAFFieldselectPlugin_0","fi-psa-formplugin",new Object[0])
                );
                return;
            }
            // The parent's callback receives a List of DataServiceFieldDTO, each built from
            // displayname, name and datatype in that order.
            view.returnDataToParent(result);
            view.close();
        }
    }

}
