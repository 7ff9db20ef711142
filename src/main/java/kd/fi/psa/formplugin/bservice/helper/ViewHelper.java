/*
 * Shared static helpers for form plugins: they trim filter-column descriptors and their comparison
 * options to what an IndexSourceModel supports, report exceptions as notifications, roll a changed
 * field back to its previous value, and open the selection dialog that matches a dimension's type.
 * Every dialog opened through showDimensionF7 or openBy registers the same close action id,
 * actionid_set_value_by_dialog, so the calling plugin handles all their results in one
 * closedCallBack branch. The only shared state is the two fixed exclusion sets, which the static
 * block fills once.
 */
package kd.fi.psa.formplugin.bservice.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.bservice.system.Measure;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.data.BusinessDynamic;
import kd.fi.psa.util.BaseDataUtil;

public class ViewHelper {

    /**
     * Comparison-type ids that clearSomeCpOption removes from every column kept by
     * clipFilterColumns; filled once in the static block and never changed afterwards.
     */
    private static final Set<String> excludeSet;
    /**
     * Extra comparison-type ids removed by clearSomeCpOption2, which clipFilterColumns applies
     * only to dotted fields and plain dimension fields.
     */
    private static final Set<String> excludeSet2;
    private static final Log logger = LogFactory.getLog(ViewHelper.class);
    static {
        excludeSet = new HashSet<>();
        excludeSet.add("-1");
        excludeSet.add("-2");
        excludeSet.add("-3");
        excludeSet.add("-4");
        excludeSet.add("-5");
        excludeSet.add("-6");
        excludeSet.add("103");
        excludeSet.add("104");
        excludeSet2 = new HashSet<>();
        excludeSet2.add("21");
        excludeSet2.add("36");
        excludeSet2.add("19");
        excludeSet2.add("65");
    }

    /**
     * 清除过滤条件中一些不需要的比较类型
     */
    public static void clearSomeCpOption(Map<String, Object> fc) {
        // The compareTypes list is edited in place, so the caller's map sees the removal; a map
        // without that entry is left as it is.
        List<CompareTypeDto> list = FAFUtils.cast(fc.get("compareTypes"));
        if(list != null){
            list.removeIf(dto -> excludeSet.contains(dto.getId()));
        }
    }

    /**
     * 清除过滤条件中一些不需要的比较类型
     */
    public static void clearSomeCpOption2(Map<String, Object> fc) {
        List<CompareTypeDto> list = FAFUtils.cast(fc.get("compareTypes"));
        if(list != null){
            list.removeIf(dto -> excludeSet2.contains(dto.getId()));
        }
    }

    /**
     * Keeps a column when its field, or for a dotted name the part before the first dot, is a
     * dimension number or a calculated measure number. For example, with dimension org and
     * calculated measure amt, the fields org.name and amt stay, while a non-calculated measure is
     * dropped. cols itself is pruned in place, and the returned new list also drops datetime-typed
     * columns and strips comparison options from each remaining column map.
     */
    public static List<Map<String, Object>> clipFilterColumns(IndexSourceModel model, List<Map<String, Object>> cols) {
        List<Dimension> dimensions = model.getDimensions();
        Set<String> dimensionSet = dimensions.stream().map(BusinessDynamic::getNumber).collect(Collectors.toSet());
        // Dimension numbers stay in their own set because only dimension fields and dotted fields
        // get the second exclusion set later.
        Set<String> set= new HashSet<>(dimensionSet);
        List<Measure> measures = model.getMeasures();
        for(Measure measure: measures){
            if(measure.isCalc()){
                set.add(measure.getNumber());
            }
        }
        cols.removeIf(fc -> {
            String fieldName = (String) fc.get("fieldName");
            if(fieldName.contains(".")){
                return !set.contains(fieldName.substring(0, fieldName.indexOf(".")));
            }
            return !set.contains(fieldName);
        });
        return cols.stream().filter(fc->{
            String fieldName = (String) fc.get("fieldName");
            if(fieldName.contains(".")){
                return set.contains(fieldName.substring(0, fieldName.indexOf(".")));
            }
            return set.contains(fieldName);
        }).filter(fc->{
           // Columns without a type key pass this check, since the default empty string never
           // equals datetime.
           return !"datetime".equals(fc.getOrDefault("type", ""));
        }).peek(fc->{
            String fieldName = (String) fc.get("fieldName");
            // A calculated measure without a dot keeps the options in excludeSet2; every kept
            // column still passes through clearSomeCpOption next.
            if(fieldName.contains(".") || dimensionSet.contains(fieldName)){
                ViewHelper.clearSomeCpOption2(fc);
            }
        }).peek(ViewHelper::clearSomeCpOption).collect(Collectors.toList());
    }

    /**
     * A KDBizException whose error code is ErrorNotification is shown as an error, and so is any
     * exception of another type; a KDBizException with a different code or no code is shown as a
     * tip instead. Every case is also logged with its stack trace.
     */
    public static void showNotification(IFormView view, String desc, Exception ex) {
        if(ex instanceof KDBizException){
            ErrorCode errorCode = ((KDBizException) ex).getErrorCode();
            if(errorCode!= null && "ErrorNotification".equals(errorCode.getCode())){
                view.showErrorNotification(FAFUtils.endStopSymbol(desc, ex));
            }else{
                view.showTipNotification(FAFUtils.endStopSymbol(desc, ex));
            }
        }else{
            view.showErrorNotification(FAFUtils.endStopSymbol(desc, ex));
        }
        logger.error("psa.exception: ", ex);
    }

    /**
     * Same as showNotification with an empty description.
     */
    public static void showTip(IFormView view, Exception ex) {
        showNotification(view, "", ex);
    }

    /**
     * Clears the data-changed flag, writes the pre-change value back inside a beginInit/endInit
     * bracket, then refreshes only that field. A map old value is treated as a single reference,
     * and its id key is written. A list is treated as multi-select rows, each expected to hold an
     * fbasedataid map whose id goes into the array. Any other value is written as it is.
     */
    public static void resetToOldValue(IFormView view, ChangeDataDTO dto) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setDataChanged(false);
        Object oldValue = dto.getOldValue();
        if(oldValue instanceof Map){
            model.setValue(dto.getPropName(), ((Map<?,?>)oldValue).get("id"));
        }else if(oldValue instanceof List){
            Object[] array = ((List<?>) oldValue).stream().map(o -> ((Map<?, ?>) (((Map<?, ?>) o).get("fbasedataid"))).get("id")).toArray();
            model.setValue(dto.getPropName(), array);
        }else{
            model.setValue(dto.getPropName(), oldValue);
        }
        model.endInit();
        view.updateView(dto.getPropName());
    }


    /**
     * 显示维度下的弹窗
     * @param plugin 表单插件
     * @param pkvalue 维度标识
     * @param data 弹窗所需要的数据
     */
    public static void showDimensionF7(AbstractFormPlugin plugin, Object pkvalue, TagTextFiledData data) {
        // Chooses the dialog from the dimension's type. Base-data dimensions open a list of their
        // base entity, seeded with data's current value and narrowed by the dimension's own filter
        // when it has one. Date, enum and other dimensions open their named custom form through
        // openBy, captioned with the dimension name; enums also pass their combo items,
        // Base64-serialized, under the items param. Any other type throws KDBizException.
        Dimension dimension = Dimension.create(pkvalue);
        FAFDimensionTypeEnum dimensiontype = dimension.getDimensiontype();
        if(dimensiontype.isDataBaseType()) {
            String baseEntityNumber = dimension.getBaseEntityNumber();
            ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(baseEntityNumber, true, data.getValue());
            QFilter qFilter = dimension.getOriginQFilter(true);
            if(qFilter != null)
                lsp.getListFilterParameter().getQFilters().add(qFilter);
            lsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
            plugin.getView().showForm(lsp);
        }else if(FAFDimensionTypeEnum.DATE.eq(dimensiontype)){
            data.setCaption(dimension.getName());
            openBy(plugin, "psa_daterangedialog", data);
        }else if(FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)){
            data.setCaption(dimension.getName());
            data.getParams().put("items", SerializationUtils.serializeToBase64(dimension.getComboItems()));
            openBy(plugin, "psa_mulcombodialog", data);
        }else if(FAFDimensionTypeEnum.OTHER.eq(dimensiontype)){
            data.setCaption(dimension.getName());
            openBy(plugin, "psa_textdialog", data);
        }else{
            throw new KDBizException("not support this dimension type.");
        }
    }

    /**
     * Opens formid modally, passing data as JSON under TagTextFiledData_json and taking the status
     * from data by enum name. A status string that is not an OperationStatus name makes valueOf
     * throw; like any other failure here, it is caught and shown as a notification rather than
     * propagated.
     */
    public static void openBy(AbstractFormPlugin plugin, String formid, TagTextFiledData data){
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCaption(data.getCaption());
            fsp.setFormId(formid);
            fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
            fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
            fsp.setStatus(OperationStatus.valueOf(data.getStatus()));
            plugin.getView().showForm(fsp);
        }catch (Exception ex){
            ViewHelper.showNotification(plugin.getView(), "", ex);
        }
    }

}
