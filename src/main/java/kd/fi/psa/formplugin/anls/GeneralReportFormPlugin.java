/*
 * Drives a report page whose query behaviour is decided by an IDataStrategy. After data binding,
 * it hides several filter fields and fills the "type" combo from AnlsCommonTypeEnum. If the page
 * was opened with a dataServiceId, it loads the service mapping, picks a strategy from its
 * "comnontype" value, pre-fills filter fields from that strategy and starts a search. Query
 * checks, pre-query setup, row processing, tree setup and hyperlink clicks are all passed to the
 * same handler. When the handler has not been set, it is resolved from the model's "type" value on
 * first use.
 */
package kd.fi.psa.formplugin.anls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.psa.business.anls.strategy.report.DataHandlerStrategy;
import kd.fi.psa.business.anls.strategy.report.IDataStrategy;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

/**
 * 分析报告插件  通用项目展示列表
 */
public class GeneralReportFormPlugin extends AbstractReportFormPlugin
        implements HyperLinkClickListener {

    /**
     * Shared by every callback. afterBindData sets it from the service mapping; otherwise
     * getHandler fills it once from the "type" field.
     */
    private IDataStrategy handler;
    /**
     * Keys of the filter fields that afterBindData hides from the user.
     */
    private static final String[] items = new String[]{
            "org", "period",
            "type", "amountunit",
            "enddate"
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportlistap = getView().getControl("reportlistap");
        // Clicks on the report list's hyperlinks arrive in hyperLinkClick, which passes them to
        // the strategy.
        reportlistap.addHyperClickListener(this::hyperLinkClick);
    }

    public void packageData(PackageDataEvent evt) {
        // Until a strategy exists, both the key set and the column map are empty, so no column is
        // marked as non-linkable.
        Set<String> keys = handler != null ? handler.getHyperLinkKey() : Collections.emptySet();
        Map<String, LocaleString> columns = handler != null ? handler.getColumns() : Collections.emptyMap();
        // 屏蔽掉不需要钻取属性
        for (String s : columns.keySet()) {
            // For example, with columns {a, b, c} and link keys {b}, columns a and c go into the
            // no-link set and only b stays clickable.
            if (keys.contains(s)) {
                continue;
            }
            evt.getNoLinkKey().add(s);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        handler.hyperLinkClick(hyperLinkClickEvent, this.getModel(), this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //从IBA服务传递过来的参数以及分析服务关联的项目
        getView().setVisible(false, items);
        ComboEdit comboEdit = getControl("type");
        // One option per enum constant. The label is the bridge description and the value is
        // getValue, which getHandler later reads back from "type" to choose a strategy.
        List<ComboItem> list  = new ArrayList<>(AnlsCommonTypeEnum.values().length);
        for(AnlsCommonTypeEnum value : AnlsCommonTypeEnum.values()){
            list.add(new ComboItem(new LocaleString(value.getBridge().getDescription()),value.getValue()));
        }
        comboEdit.setComboItems(list);
        ReportShowParameter param = (ReportShowParameter) getView().getFormShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        // The id is read through toString and then Long.valueOf, so a value that is not numeric
        // throws NumberFormatException.
        if (customParams.containsKey("dataServiceId")) {
            DynamicObject psaServiceMapping =
                    AnlsDataServiceHelper.getIbaServiceMapping(
                            Long.valueOf(customParams.get("dataServiceId").toString()));
            if (Objects.nonNull(psaServiceMapping)) {
                String type = psaServiceMapping.getString("comnontype");//获取配置的BOS映射服务对应的公共页面类型
                // A strategy set here takes precedence, because getHandler only resolves one while
                // the field is still null.
                handler = DataHandlerStrategy.getStrategy(type);
                Map<String, Object> keyMap = handler.getFilterControlMap(param);
                // Each key returned by the strategy is written to the model as a field, before the
                // search below runs.
                keyMap.forEach((key, value) -> getModel().setValue(key, value));
            }
        }
        ReportFilter filter = getView().getControl("reportfilterap");
        // The search runs after the fields are pre-filled, so the first query sees those values.
        // It also runs when no dataServiceId was passed.
        filter.search();
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        getHandler().processRowData(gridPK, rowData, queryParam, getModel());

    }

    /**
     * Lazy lookup based on whatever "type" holds at the first query or row callback.
     */
    private IDataStrategy getHandler() {
        if (handler == null) {
            handler = DataHandlerStrategy.getStrategy((String) this.getModel().getValue("type"));
        }
        return handler;
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        getHandler().setTreeReportList(event);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        getHandler().beforeQuery(queryParam, getModel());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        IDataStrategy strategy = getHandler();
        return strategy != null && strategy.verifyQuery(queryParam);
    }
}
