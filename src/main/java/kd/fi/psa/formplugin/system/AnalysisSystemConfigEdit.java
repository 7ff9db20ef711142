/*
 * Drives the configuration page of one analysis system, identified by the anaSystemId custom
 * parameter. Before binding, it fills the header labels and per-category counts from
 * FAFAnasystemSettingHelper. If a returnData parameter reports a failed table creation, it also
 * asks whether to open the analysis model. Five tab blocks map through formIdMap to list forms.
 * The selected key lives in the page cache under listPageKey, and showEachListPageByKey embeds the
 * matching list in the listflex container and highlights the block. The edit button opens the
 * system's settings bill modally; refreshParentPageAfterSave lets views opened two levels below
 * refresh this page.
 */
package kd.fi.psa.formplugin.system;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.fi.psa.common.base.helper.FAFAnasystemSettingHelper;

/**
 * 此类为分析体系配置动态表单的插件
 */
public class AnalysisSystemConfigEdit extends AbstractFormPlugin {

    /**
     * Maps each tab block key to the list form it opens. Its key set also drives the highlight
     * loop. A new tab therefore needs an entry here, a click listener in registerListener, a match
     * in click, and a <key>_block control.
     */
    private static final HashMap<String, String> formIdMap = new HashMap<>();

    static {
        formIdMap.put("dim_setting", "psa_dimension");
        formIdMap.put("metric_setting", "psa_measure");
        formIdMap.put("module_setting", "psa_analysismodel");
        formIdMap.put("mapping_setting", "psa_mappingrelationship");
        formIdMap.put("syncschema_setting", "psa_syncdataschema");
    }

    /**
     * Called with a view opened beneath this page. The grandparent is refreshed and sent the form
     * action only when three things hold: the view's app id is psa, its grandparent exists, and
     * that grandparent's entity is psa_anasystemconfig. A missing parent or grandparent makes the
     * call do nothing.
     */
    public static void refreshParentPageAfterSave(IFormView sourceView) {
        String[] permAppIds = {"psa"};
        if (ArrayUtils.contains(permAppIds, sourceView.getFormShowParameter().getAppId())) {
            IFormView iFormView = sourceView.getParentView();
            if (iFormView != null) {
                iFormView = iFormView.getParentView();
                if (iFormView != null && "psa_anasystemconfig".equals(iFormView.getEntityId())) {
                    //刷新上级页面
                    iFormView.updateView();
                    //发送刷新树结构事件
                    sourceView.sendFormAction(iFormView);

                }
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{
                "dim_setting", "metric_setting", "module_setting",
                "mapping_setting", "syncschema_setting", "edit"
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // When the page is opened with fromCustom set to "true", tabKey preselects the tab.
        // Otherwise nothing is cached here, and showEachListPageByKey falls back to dim_setting.
        String fromCustom = (String) showParameter.getCustomParam("fromCustom");
        if ("true".equals(fromCustom)) {
            String tabKey = (String) showParameter.getCustomParam("tabKey");
            this.getPageCache().put("listPageKey", tabKey);
        }

        showEachListPageByKey();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // All three steps read the show parameter or the system id. The record lookups inside the
        // panel initialisers throw a business exception if anaSystemId is missing or not numeric.
        processReturnCreateSystemByTemplate();
        initAnaSystemBasePanel();
        initMulPropertiesPanel();
    }

    private void processReturnCreateSystemByTemplate() {
        Map<String, String> returnData = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("returnData");
        // A prompt is shown when returnData is present and its createTabelFlag is not "true"; a
        // missing flag counts as a failure. The Yes and No buttons get custom captions. The answer
        // comes back to confirmCallBack under the id createTabelfailure.
        if (returnData != null && !"true".equals(returnData.get("createTabelFlag"))) {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            MessageBoxResult no = MessageBoxResult.No;
            btnNameMaps.put(no.getValue(), ResManager.loadKDString("稍后处理", "FAFAnalysisSystemConfigEdit_0", "fi-psa-formplugin", new Object[0]));
            MessageBoxResult yes = MessageBoxResult.Yes;
            btnNameMaps.put(yes.getValue(), ResManager.loadKDString("立即前往", "FAFAnalysisSystemConfigEdit_1", "fi-psa-formplugin", new Object[0]));

            this.getView().showConfirm(
                    null, ResManager.loadKDString("分析模型自动创建数据表失败，请前往分析模型手工重试。",
                            "FAFAnalysisSystemConfigEdit_2",
                            "fi-psa-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("createTabelfailure"), btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if ("createTabelfailure".equals(event.getCallBackId())) {
            MessageBoxResult result = event.getResult();
            // Only the Yes button opens the model. Any other answer closes the prompt with no
            // further action.
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                Map<String, Object> returnData = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("returnData");
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("psa_analysismodel");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The modelId in returnData is turned into text and parsed as a long. That id
                // opens the psa_analysismodel bill in a new main tab.
                String modelId = String.valueOf(returnData.get("modelId"));
                fsp.setPkId(Long.valueOf(modelId));
                this.getView().showForm(fsp);
            }
        }
    }

    private void initAnaSystemBasePanel() {
        DynamicObject analysisSystemDy = FAFAnasystemSettingHelper.getAnasystemSettingById(getCurrentAnaSystemId());
        Label name = (Label) this.getControl("name");
        name.setText(analysisSystemDy.getString("name"));

        Label number = (Label) this.getControl("number");
        number.setText(analysisSystemDy.getString("number"));

        Label moduleRange = (Label) this.getControl("modulerange");
        // When the system has no modulerange reference, the module range label keeps its existing
        // text.
        if (analysisSystemDy.getDynamicObject("modulerange") != null) {
            moduleRange.setText(analysisSystemDy.getDynamicObject("modulerange").getString("name"));
        }

        // Exactly one of the two buttons is hidden. An enabled system hides "enable", and a
        // disabled one hides "unable".
        this.getView().setVisible(false, analysisSystemDy.getBoolean("enable") ? "enable" : "unable");

    }


    private void initMulPropertiesPanel() {
        // The helper's counts are keyed by the same list form ids that formIdMap holds. Each count
        // is turned into label text with String.valueOf.
        Map<String, Integer> propertyCountMap = FAFAnasystemSettingHelper.getAnaSystemEachPropertyCount(getCurrentAnaSystemId());
        Label dimNumber = (Label) this.getControl("label_dim_number");
        dimNumber.setText(String.valueOf(propertyCountMap.get("psa_dimension")));

        Label metricNumber = (Label) this.getControl("label_metric_number");
        metricNumber.setText(String.valueOf(propertyCountMap.get("psa_measure")));

        Label moduleNumber = (Label) this.getControl("label_module_number");
        moduleNumber.setText(String.valueOf(propertyCountMap.get("psa_analysismodel")));

        Label mappingNumber = (Label) this.getControl("label_mapping_number");
        mappingNumber.setText(String.valueOf(propertyCountMap.get("psa_mappingrelationship")));

        Label syncSchemaNumber = (Label) this.getControl("label_syncSchema_number");
        syncSchemaNumber.setText(String.valueOf(propertyCountMap.get("psa_syncdataschema")));
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("dim_setting".equals(key) || "metric_setting".equals(key) || "module_setting".equals(key)
                || "mapping_setting".equals(key) || "syncschema_setting".equals(key)) {

            // The key is cached before rendering, because showEachListPageByKey reads the key from
            // the page cache rather than taking it as a parameter.
            this.getPageCache().put("listPageKey", key);
            showEachListPageByKey();

        } else if ("edit".equals(key)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(getCurrentAnaSystemId());
            billShowParameter.setFormId("psa_anasystemsetting");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id anaSystemEdit is what closedCallBack matches to decide whether this
            // page refreshes.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "anaSystemEdit"));
            this.getView().showForm(billShowParameter);
        }
    }

    private void showEachListPageByKey() {
        String listPageKey = this.getPageCache().get("listPageKey");
        ListShowParameter showParameter = new ListShowParameter();
        // An empty or missing cached key selects the dimension tab. For example, a first load
        // without tabKey shows the psa_dimension list. The current system id is passed on to the
        // embedded list as its anaSystemId parameter.
        listPageKey = StringUtils.isEmpty(listPageKey) ? "dim_setting" : listPageKey;
        String formId = formIdMap.get(listPageKey);
        showParameter.setBillFormId(formId);
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("listflex");
        showParameter.setCustomParam("anaSystemId", getCurrentAnaSystemId());
        // Only the module tab gets an explicit caption here; the other tabs set none.
        if ("module_setting".equals(listPageKey)) {
            String modulePageCaption = ResManager.loadKDString("分析模型", "FAFAnalysisSystemConfigEdit_3", "fi-psa-formplugin", new Object[0]);
            showParameter.setCaption(modulePageCaption);
        }

        this.getView().showForm(showParameter);
        // Highlighting uses the resolved key, so the dim_setting fallback is highlighted too.
        addPageKeyClickStyle(listPageKey);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the settings dialog's close is handled. The page refreshes only when that dialog
        // returns the string "1"; any other value, including null, leaves the page as it is.
        String returnData = (String) closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if ("anaSystemEdit".equals(actionId)) {
            if ("1".equals(returnData)) {
                this.getView().updateView();
            }
        }
    }

    /**
     * 点击tab背景填充效果
     *
     * @param listPageKey 当前选中的页签标识
     */
    private void addPageKeyClickStyle(String listPageKey) {
        // Every block is restyled on each call. The selected key's <key>_block gets the themeColor
        // background and all others become transparent, so only one tab looks active.
        for (String key : formIdMap.keySet()) {
            Map<String, Object> bc_style = new HashMap<>();
            if (key.equals(listPageKey)) {
                bc_style.put("bc", "themeColor");
            } else {
                bc_style.put("bc", "transparent");
            }
            this.getView().updateControlMetadata(key + "_block", bc_style);
        }
    }

    private Long getCurrentAnaSystemId() {
        try {
            // The parameter is read with toString before parsing, so both a number and a numeric
            // string work. A missing or non-numeric value is logged and turned into a
            // KDBizException.
            return Long.valueOf(this.getView().getFormShowParameter().getCustomParam("anaSystemId").toString());
        } catch (Exception ex) {
            LogFactory.getLog(AnalysisSystemConfigEdit.class).error("[faf]edit,system", ex);
            throw new KDBizException("system id not is null.");
        }
    }
}
