/*
 * Edit form for a service mapping. It fills the "comnontype" combo with AnlsCommonTypeEnum values,
 * the same values the report plugin reads to choose a data strategy. The "index" picker is limited
 * to the indexes in the index model of the chosen psa_dataservice. Changing that data service
 * clears the selected index, so the two stay consistent. The "gbs_dataservice" picker is opened
 * with its show-approved option turned off.
 */
package kd.fi.psa.formplugin.anls;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

public class ServiceMappingEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers send events to this plugin's beforeF7Select, which tells them apart by
        // property name.
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("index");
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit basedataEdit1 = (BasedataEdit) this.getView().getControl("gbs_dataservice");
        basedataEdit1.addBeforeF7SelectListener(this);
    }
    @Override
    public void afterBindData(EventObject e) {
        ComboEdit comboEdit = getControl("comnontype");
        //初始化公共分析类型
        List<ComboItem> list  = new ArrayList<>(AnlsCommonTypeEnum.values().length);
        // The option value is the enum's getValue, stored in comnontype and read back later to
        // choose a report strategy.
        for(AnlsCommonTypeEnum value : AnlsCommonTypeEnum.values()){
            list.add(new ComboItem(new LocaleString(value.getBridge().getDescription()),value.getValue()));
        }
        comboEdit.setComboItems(list);
    }
    /**
     * F7选择前过滤：指标只能选所选数据服务的指标模型中的指标
     * @param beforeF7SelectEvent F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String property = beforeF7SelectEvent.getProperty().getName();
        if (property.equals("index")) {
            List<Object> list = new ArrayList<>();
            // The index list comes from psa_dataservice, not from the gbs_dataservice field
            // registered above.
            DynamicObject psa_dataservice = (DynamicObject) this.getModel().getValue("psa_dataservice");
            if (psa_dataservice != null) {
                DynamicObject indexmodel = (DynamicObject) psa_dataservice.getDynamicObject("indexmodel");
                if (indexmodel != null) {
                    // Reloads the index model by its primary key from cache, selecting only
                    // indexentry.index, the one property the loop reads.
                    indexmodel = BusinessDataServiceHelper.loadSingleFromCache(indexmodel.getPkValue(), "psa_indexmodel", "indexentry.index");
                    DynamicObjectCollection collection = indexmodel.getDynamicObjectCollection("indexentry");
                    for (DynamicObject dynamicObject : collection) {
                        DynamicObject index = dynamicObject.getDynamicObject("index");
                        // Entry rows without an index are skipped, so they add no ids.
                        if (index != null) {
                            list.add(index.getPkValue());
                        }
                    }
                }
            }
            // If there is no data service, no index model or no indexes, the picker is narrowed to
            // id 0 rather than left without a filter.
            if (list.isEmpty()) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "=", 0L));
            } else {
                // For example, entries holding indexes 101 and 102 plus one empty row give the
                // filter id in (101, 102).
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", list));
            }
        }
        // This is a separate check, not an else branch, but the two property names differ, so at
        // most one branch runs.
        if (property.equals("gbs_dataservice")){
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setShowApproved(false);
        }

    }
    /**
     * 数据服务变化时清空指标
     * @param e 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        if("psa_dataservice".equals(property)) {
            // Only the first entry of the change set is compared.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // Picking the same data service again keeps the index. Switching to another one clears
            // it, because the index must come from the new service's index model.
            if (!Objects.equals(newValue, oldValue)) {
                getModel().setValue("index", null);
            }
        }
    }
}
