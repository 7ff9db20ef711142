/*
 * A modal page for entering the default value of one multi-function field, which may be a text,
 * date, single-select or multi-select combo field. A caller opens it through
 * openDefaultValueFillingPage, which serializes a DefaultField to JSON and passes it under the
 * FIELD custom parameter. Each lifecycle step re-reads and re-parses that parameter through
 * getDefaultField. New data seeds the model field that matches the type, binding then shows only
 * that field, and OK sends a new DefaultField back to the parent's NonBaseDataDimension close
 * callback before closing.
 */
package kd.fi.psa.formplugin.system.designer;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.common.base.designer.field.DefaultCombo;
import kd.fi.psa.common.base.designer.field.DefaultDate;
import kd.fi.psa.common.base.designer.field.DefaultField;
import kd.fi.psa.common.base.designer.field.DefaultText;
import kd.fi.psa.common.base.enums.MultiFuncFieldSelectEnum;

/**
 * 多功能字段定义-非基础资料新增表页面
 */
public class NonBaseDataSelectFormPlugin extends AbstractFormPlugin {

    /**
     * Key under which the serialized DefaultField JSON travels in the custom parameters;
     * openDefaultValueFillingPage writes it and getDefaultField reads it.
     */
    public static final String FIELD = "FIELD";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a click listener, so click only has to handle that key.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化值
        this.initFieldValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置字段可见性
        this.settingFieldVisible();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //事件源
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            //点击确定
            DefaultField defaultField = this.getDefaultField();
            // The type comes from parsing the custom parameter again, so it agrees with the type
            // initFieldValue used to choose which model field to fill.
            MultiFuncFieldSelectEnum fieldSelectEnum = defaultField.getType();
            switch (fieldSelectEnum) {
                case TEXT:
                    //文本
                    String textValue = (String) model.getValue(fieldSelectEnum.getCode());
                    view.returnDataToParent(new DefaultText(textValue));
                    break;
                case DATE:
                    //日期
                    Date dateFieldValue = (Date) this.getModel().getValue(fieldSelectEnum.getCode());
                    this.getView().returnDataToParent(new DefaultDate(dateFieldValue));
                    break;
                case COMBO:
                case MULCOMBO:
                    //下拉
                    //多选
                    String enumValue = (String) model.getValue(fieldSelectEnum.getCode());
                    // A blank combo selection is rejected unless the parent view's entity is
                    // psa_reportdefinition, where an empty default is passed back instead.
                    if (StringUtils.isBlank(enumValue) && !"psa_reportdefinition".equals(this.getView().getParentView().getEntityId())) {
                        view.showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "FAFNonBaseDataSelectFormPlugin_3", "fi-psa-formplugin", new Object[]{}));
                        return;
                    }
                    // The option map comes from the opening parameter, not the model, so the
                    // returned combo carries the same options the page was opened with.
                    LinkedHashMap<String, String> comboEnumMap = ((DefaultCombo) defaultField).getComboEnumMap();
                    view.returnDataToParent(new DefaultCombo(enumValue, comboEnumMap));
                    break;
                default:
                    // A type with no case here throws, so the page is not closed and nothing is
                    // returned.
                    throw new KDBizException(ResManager.loadKDString("不支持的字段类型", "FAFNonBaseDataSelectFormPlugin_4", "fi-psa-formplugin", new Object[]{}));
            }
            // Only a successful return reaches this line; the early return for a blank selection
            // leaves the page open so the user can choose again.
            view.close();
        }
    }

    /**
     * 初始化字段的值
     */
    private void initFieldValue() {
        // Each model field's code equals its enum code, so the field type alone decides which
        // field is written.
        DefaultField field = this.getDefaultField();
        IDataModel model = getModel();
        MultiFuncFieldSelectEnum fieldSelectEnum = field.getType();
        String code = fieldSelectEnum.getCode();
        switch (fieldSelectEnum) {
            case TEXT:
                //文本
                String textFieldValue = ((DefaultText) field).getValue();
                model.setValue(code, textFieldValue);
                break;
            case DATE:
                //日期
                Date dateFieldValue = ((DefaultDate) field).getDate();
                model.setValue(code, dateFieldValue);
                break;
            case COMBO:
            case MULCOMBO:
                //下拉
                //多选
                String comboFieldValue = ((DefaultCombo) field).getValue();
                Map<String, String> comboEnumMap = ((DefaultCombo) field).getComboEnumMap();
                model.setValue(code, comboFieldValue);
                // The options are set on both the entity property and the edit control. Each map
                // key becomes the stored value and each map value becomes the shown caption, in
                // the map's iteration order.
                ComboProp comboProp = (ComboProp) model.getDataEntityType().getProperty(code);
                comboProp.setComboItems(comboEnumMap.entrySet().stream().map(t -> new ValueMapItem(null, t.getKey(), new LocaleString(t.getValue()))).collect(Collectors.toList()));
                ComboEdit comboEdit = (ComboEdit) this.getControl(code);
                comboEdit.setComboItems(comboEnumMap.entrySet().stream().map(t -> new ComboItem(new LocaleString(t.getValue()), t.getKey())).collect(Collectors.toList()));
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的字段类型", "FAFNonBaseDataSelectFormPlugin_4", "fi-psa-formplugin", new Object[]{}));
        }
    }

    /**
     * 设置字段可见性
     */
    private void settingFieldVisible() {
        MultiFuncFieldSelectEnum fieldSelectEnum = this.getDefaultField().getType();
        // For DATE, only DATE's code is made visible, and every other enum constant's code, such
        // as TEXT, COMBO and MULCOMBO, is hidden.
        String[] visibleFieldNumbers = Stream.of(fieldSelectEnum.getCode()).toArray(String[]::new);
        String[] invisibleFieldNumbers = Stream.of(MultiFuncFieldSelectEnum.values()).filter(t -> fieldSelectEnum != t).map(MultiFuncFieldSelectEnum::getCode).toArray(String[]::new);
        this.getView().setVisible(Boolean.TRUE, visibleFieldNumbers);
        this.getView().setVisible(Boolean.FALSE, invisibleFieldNumbers);
    }

    /**
     * 获取传入参数中的默认字段
     *
     * @return 默认字段实例
     */
    private DefaultField getDefaultField() {
        String paramJson = (String) this.getView().getFormShowParameter().getCustomParam(FIELD);
        // The JSON is parsed twice. The first parse, into the base class, only reads the type. The
        // second parses into the concrete class that the type names, so the casts to DefaultText,
        // DefaultDate and DefaultCombo elsewhere match the runtime class.
        MultiFuncFieldSelectEnum fieldType = (JSON.parseObject(paramJson, DefaultField.class)).getType();
        return (DefaultField) JSON.parseObject(paramJson, fieldType.getClazz());
    }


    /**
     * 打开默认值填写页面
     * 默认标题"默认值"
     *
     * @param plugIn 表单实例
     * @param field  字段定义
     */
    public static void openDefaultValueFillingPage(AbstractFormPlugin plugIn, DefaultField field) {
        // Delegates with a localized caption as the title.
        openDefaultValueFillingPage(plugIn, field, ResManager.loadKDString("默认值", "FAFNonBaseDataSelectFormPlugin_2", "fi-psa-formplugin", new Object[]{}));
    }


    /**
     * 打开默认值填写界面
     *
     * @param plugIn 表单实例
     * @param field  字段定义
     * @param title  标题
     */
    public static void openDefaultValueFillingPage(AbstractFormPlugin plugIn, DefaultField field, String title) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("psa_nonbasedata_select");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The page's result goes back to plugIn under the action id NonBaseDataDimension; the
        // parent receives the object passed to returnDataToParent there.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugIn, "NonBaseDataDimension"));
        formShowParameter.setCaption(title);
        // The field is serialized with fastjson and getDefaultField reverses this, so its type
        // must survive the round trip for the second parse to pick the right class.
        formShowParameter.setCustomParam(FIELD, JSON.toJSONString(field));
        plugIn.getView().showForm(formShowParameter);
    }
}
