/*
 * Drives the filter panel and result grid of the dimension member permission report. Changing one
 * filter clears the filters that depend on it: a new system empties the dimension list, a new
 * permission object type empties the user, user group and role pickers, and a new data permission
 * type empties the permission type. Any change to the dimension list resets the member scope and
 * shows it only when exactly one dimension is chosen. The member picker's result comes back
 * through closedCallBack into datascope and datascopev, which the list plugin reads. Queries are
 * refused until a system is set, and clicking a schema cell opens the matching permission bill
 * read-only.
 */
package kd.fi.psa.formplugin.bservice.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.psa.common.base.bservice.perm.PermObjectTypeEnum;
import kd.fi.psa.common.base.bservice.perm.PermRptFieldMultiLang;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;

/**
 *  维度成员权限视图
 * @see DimensionMemberPermRptListPlugin
 * @see kd.fi.psa.business.base.bservice.perm.service.RptDimMemPermissionServiceImpl
 */
public class DimensionMemberPermRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Display field of the member scope; clicking it opens the member picker.
     */
    public static final String F_DATASCOPE = "datascope";
    /**
     * Hidden value field holding the chosen members as comma-separated text, which the list plugin
     * splits into its member set.
     */
    public static final String F_DATASCOPE_V = "datascopev";

    /**
     * Hooks toolbar item clicks, clicks on the member scope field, the dimension F7 lookup and
     * grid hyperlinks; the two casts require those controls to be a BasedataEdit and a ReportList.
     */
    @Override
    public void registerListener(EventObject evt) {
        addItemClickListeners("toolbarap");
        addClickListeners(F_DATASCOPE);
        ((BasedataEdit) this.getControl("dimensionlist")).addBeforeF7SelectListener(this);
        ((ReportList) this.getControl("reportlistap")).addHyperClickListener(this);
    }

    /**
     * Turns on filtering and sorting for every column after the base class has set them up.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent column : allColumns) {
            column.setFilter(true);
            column.setSort(true);
        }
    }

    /**
     * Limits the dimension picker to dimensions of the chosen system and excludes the date and
     * other dimension types. With no system chosen it shows a tip and cancels the lookup.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        if (propertyName.equals("dimensionlist")) {
            Object systemVal = this.getModel().getValue("system");
            if (!(systemVal instanceof DynamicObject)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择“分析体系”。", "DimensionMemberPermRptPlugin_0", "fi-psa-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("system", "=", ((DynamicObject) systemVal).getPkValue());
            event.addCustomQFilter(qFilter);
            event.addCustomQFilter(new QFilter("dimensiontype", "!=", FAFDimensionTypeEnum.DATE.getCode()));
            event.addCustomQFilter(new QFilter("dimensiontype", "!=", FAFDimensionTypeEnum.OTHER.getCode()));
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Applies the dimension-based visibility once data is bound, so the member scope starts hidden
     * unless exactly one dimension is already set. Errors are shown as notifications rather than
     * thrown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            this.changeDimensionList();
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {
            String key = e.getProperty().getName();
            // Wraps the event so the datascope case can read the new value as text.
            ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
            switch (key) {
                case "system":
                    // Dimensions belong to a system, so the old selection is dropped and the
                    // control is redrawn.
                    this.getModel().setValue("dimensionlist", null);
                    this.getView().updateView("dimensionlist");
                    break;
                case "permobjecttype":
                    this.getModel().setValue(PermObjectTypeEnum.BOS_USER.getCode(), null);
                    this.getModel().setValue(PermObjectTypeEnum.BOS_USRGRP.getCode(), null);
                    this.getModel().setValue(PermObjectTypeEnum.PERM_ROLE.getCode(), null);
                    break;
                case "dimensionlist":
                    this.changeDimensionList();
                    break;
                case "datascope":
                    // Clearing the visible scope text also clears the hidden member values, so the
                    // query stops filtering on members that are no longer shown.
                    if (StringUtils.isBlank(changeDataDTO.getNewValue())) {
                        this.getModel().setValue(F_DATASCOPE_V, null);
                    }
                    break;
                case "datapermtype":
                    this.getModel().setValue("permissiontype", null);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * Opens the member picker for the single chosen dimension; with zero or several dimensions the
     * click does nothing. The current datascope and datascopev values are read from the model into
     * the data object before the dialog opens.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (F_DATASCOPE.equals(key)) {
            Object dimensionlist = this.getModel().getValue("dimensionlist");
            if (dimensionlist instanceof DynamicObjectCollection && ((DynamicObjectCollection) dimensionlist).size() == 1) {
                DynamicObject dimension = (DynamicObject) ((DynamicObjectCollection) dimensionlist).get(0);
                TagTextFiledData data = new TagTextFiledData(F_DATASCOPE, F_DATASCOPE_V);
                data.pickValue(this.getModel());
                // The dimension id is read from the fbasedataid_id column of the multi-select
                // entry.
                ViewHelper.showDimensionF7(this, dimension.getLong("fbasedataid_id"), data);
            }
        }
    }

    /**
     * A cancelled dialog returns null and changes nothing, and only the picker action writes
     * values back. The values are set between beginInit and endInit, then the filter panel is
     * refreshed so the new scope shows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        try {
            if (e.getReturnData() == null) {
                return;
            }
            String actionId = e.getActionId();
            this.getModel().beginInit();
            if ("actionid_set_value_by_dialog".equals(actionId)) {
                if (e.getReturnData() != null) {
                    TagTextFiledData data = new TagTextFiledData(F_DATASCOPE, F_DATASCOPE_V).cast(e.getReturnData());
                    data.callBackValue(e.getReturnData());
                    data.fillValue(this.getModel());
                }
            }
            this.getModel().endInit();
            this.getView().updateView("reportfilterap");
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * Allows the query only when the system filter is filled, and otherwise shows which fields are
     * missing; an exception also blocks the query.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        try {
            String valid = validNull(queryParam.getFilter(), "system");
            if (valid == null) {
                return true;
            }
            this.getView().showTipNotification(valid);
            return false;
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
            return false;
        }
    }

    /**
     * Both the schema code column and the same code with a _name suffix open the bill whose
     * primary key is the row's id, in view mode on a new main tab.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
        try {
            String fieldName = clickEvent.getFieldName();
            if (Objects.equals(fieldName, PermRptFieldMultiLang.schema.getCode()) ||
                    Objects.equals(fieldName, PermRptFieldMultiLang.schema.getCode() + "_name")) {
                // 以查看状态打开维度成员权限单据
                BillShowParameter bsp = new BillShowParameter();
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bsp.setFormId("psa_dimmemberperm");
                bsp.setStatus(OperationStatus.VIEW);
                Long pkvalue = clickEvent.getRowData().getLong("id");
                bsp.setPkId(pkvalue);
                this.getView().showForm(bsp);
            }
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }


    /**
     * Collects the display names of blank filter fields, each wrapped in quotes, and joins them
     * with an enumeration comma into one message. A blank system gives a message naming that one
     * field; if nothing is blank the result is null.
     */
    private String validNull(FilterInfo filter, String... propNames) {
        List<String> nullProperty = new ArrayList<>();
        for (String propName : propNames) {
            if (StringUtils.isBlank((Object) filter.getValue(propName))) {
                IDataEntityProperty property = this.getModel().getProperty(propName);
                nullProperty.add(String.format("“%s”", property.getDisplayName().toString()));
            }
        }
        if (!nullProperty.isEmpty()) {
            String join = String.join("、", nullProperty);
            return String.format(ResManager.loadKDString("请按要求填写%s。",
                    "DimensionMemberPermRptPlugin_1", "fi-psa-formplugin", new Object[0]), join);
        }
        return null;
    }

    /**
     * Hides the member scope and shows it again only for exactly one dimension. Both scope fields
     * are always cleared, because members chosen for an earlier dimension no longer apply.
     */
    private void changeDimensionList() {
        Object dimensionlist = this.getModel().getValue("dimensionlist");
        this.getView().setVisible(Boolean.FALSE, F_DATASCOPE);
        if (dimensionlist instanceof DynamicObjectCollection && ((DynamicObjectCollection) dimensionlist).size() == 1) {
            this.getView().setVisible(Boolean.TRUE, F_DATASCOPE);
        }
        this.getModel().setValue(F_DATASCOPE, null);
        this.getModel().setValue(F_DATASCOPE_V, null);
        this.getView().updateView("reportfilterap");
    }
}
