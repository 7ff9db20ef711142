/* Stand-in for the host platform: a page. It holds its design, model, controls, page cache and plug-ins,
 * raises their events in the host's order, runs operations, and prints what the user would see. */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class View implements IFormView {
    protected final FormShowParameter showParameter;
    protected final Meta.Form design;
    protected final View parent;
    protected final Model model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
    protected final Set<String> hidden = new LinkedHashSet<>();
    protected final Set<String> disabled = new LinkedHashSet<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void put(Map<String, String> values) {
            cache.putAll(values);
        }

        public void remove(String key) {
            cache.remove(key);
        }

        public Map<String, String> getAll() {
            return cache;
        }

        public String getPageId() {
            return showParameter.getPageId();
        }
    };
    private Object returnData;
    private boolean closed;

    public View(FormShowParameter showParameter, Meta.Form design, View parent) {
        this.showParameter = showParameter;
        this.design = design;
        this.parent = parent;
        this.model = new Model(this, design.type);
    }

    public Meta.Form getDesign() {
        return design;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    void markClosed() {
        closed = true;
    }

    /** Raises one event on each plug-in; a business error is shown to the user, as the host does. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    void fireBeforePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.beforePropertyChanged(e));
    }

    void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public Map<String, Object> controlState(String key) {
        return controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    /** The entity whose operations this page runs. */
    public String operationEntity() {
        return design.type.getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Runtime.find(pageId);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            // the host makes the control first; a plug-in may replace it
            Control made = Controls.create(this, key);
            if (made != null) {
                made.setKey(key);
                made.setView(this);
            }
            args.setControl(made);
            fire(p -> p.onGetControl(args));
            c = args.getControl();
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Runtime.show(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        Runtime.close(this);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return invokeOperation(operateKey, option, new HashMap<>());
    }

    /** Runs an operation; the parameter map is what a confirm's re-run carries (sourceName). */
    public OperationResult invokeOperation(String operateKey, OperateOption option, Map<String, Object> parameter) {
        String kind = Operations.kindOf(operationEntity(), operateKey);
        FormOperate operate = "save".equals(kind) ? new Save() : "saveandnew".equals(kind) ? new kd.bos.entity.operate.SaveAndNew()
            : "donothing".equals(kind) ? new kd.bos.entity.operate.Donothing()
            : "enable".equals(kind) || "disable".equals(kind) ? new kd.bos.entity.operate.StatusConvert() : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setOperateType(kind);
        operate.setView(this);
        operate.getOption().getVariables().putAll(option.getVariables());
        operate.getParameter().putAll(parameter);
        ListSelectedRowCollection selection = selection();
        if (operate instanceof kd.bos.entity.operate.StatusConvert) {
            ((kd.bos.entity.operate.StatusConvert) operate).setListSelectedData(selection);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selection);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            if (before.getCancelMessage() != null) {
                Runtime.print("  operation " + operateKey + " cancelled: " + before.getCancelMessage());
            }
            return result;
        }
        result = doOperation(operateKey, kind, operate);
        Runtime.print("  operation " + operateKey + ": " + result);
        OperationResult done = result;
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, done, selection)));
        if ("saveandnew".equals(kind) && result.isSuccess() && !(this instanceof ListView)) {
            // the new record comes after the plug-ins heard the save
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        return result;
    }

    protected ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    protected OperationResult doOperation(String key, String kind, FormOperate operate) {
        DynamicObject data = model.getDataEntity();
        switch (kind) {
            case "refresh":
                if (data.getDataEntityState().getFromDatabase()) {
                    model.load(data.getPkValue());
                }
                updateView();
                return new OperationResult();
            case "new":
                showParameter.setStatus(OperationStatus.ADDNEW);
                model.createNewData();
                fire(p -> p.afterCreateNewData(new EventObject(this)));
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            case "newentry":
                String newEntry = design.raw.getJSONObject("operations").getJSONObject(key).getString("entry");
                String owner = model.entryOf(newEntry);
                if (owner != null) {
                    // a row of a sub-entry goes under the current row of its entry
                    model.getEntryRowEntity(owner, model.getEntryCurrentRowIndex(owner)).getDynamicObjectCollection(newEntry).addNew();
                    return new OperationResult();
                }
                model.createNewEntryRow(newEntry);
                return new OperationResult();
            case "deleteentry":
                String entry = design.raw.getJSONObject("operations").getJSONObject(key).getString("entry");
                model.deleteEntryRows(entry, ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows());
                return new OperationResult();
            case "saveandnew":
                return Operations.execute(key, operationEntity(), new DynamicObject[]{data}, operate.getOption());
            case "save":
            case "delete":
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                AppParam savedParam = "save".equals(kind) ? appParam() : null;
                if (savedParam != null) {
                    // a parameter form saves its fields as the app's parameters
                    Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(savedParam);
                    design.raw.getJSONObject("fields").keySet().forEach(k -> params.put(k, data.get(k)));
                    OperationResult saved = new OperationResult();
                    saved.setSuccess(SystemParamServiceHelper.saveAppParameter(savedParam, params).isSuccess());
                    return saved;
                }
                if (!design.isEntity()) {
                    return new OperationResult();
                }
                OperationResult r = Operations.execute(key, operationEntity(), new DynamicObject[]{data}, operate.getOption());
                if (r.isSuccess() && "save".equals(kind)) {
                    showParameter.setStatus(OperationStatus.EDIT);
                    model.setDataChanged(false);
                }
                return r;
            default:
                return design.isEntity() && design.operations.containsKey(key)
                    ? Operations.execute(key, operationEntity(), new DynamicObject[]{data}, operate.getOption())
                    : new OperationResult();
        }
    }

    @Override
    public void showMessage(String message) {
        Runtime.print("  message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        Runtime.print("  message: " + message + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(null, message, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Runtime.print("  operation result: " + result);
    }

    @Override
    public void showErrMessage(String errorCode, String message) {
        Runtime.print("  error message: " + message + (errorCode == null || errorCode.isEmpty() ? "" : " (" + errorCode + ")"));
    }

    @Override
    public void showSuccessNotification(String message) {
        Runtime.print("  success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        // The showTime argument is dropped here, whereas the platform keeps the notification on
        // screen for that long.
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Runtime.print("  error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Runtime.print("  tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer showTime) {
        // The showTime argument is ignored in this stub, while the platform uses it as the tip's
        // display time.
        showTipNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(null, message, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(null, message, options, types, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                            Map<Integer, String> btnNames) {
        showConfirm(null, message, options, types, listener, btnNames);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        // the host shows the first text as the message and the second as its detail
        Runtime.confirm(this, title == null ? message : title + " " + message, options, listener, btnNames);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        Runtime.confirm(this, detail == null ? message : message + " " + detail, options, listener, btnNames, customValue);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(k);
            } else {
                hidden.add(k);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            String key = row < 0 ? k : k + "[" + row + "]";
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public boolean isEnabled(String key) {
        return !disabled.contains(key);
    }

    /** Binds the model to the page again, raising beforeBindData and afterBindData. */
    @Override
    public void updateView() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /**
     * The body is empty, so nothing changes on screen here, whereas the platform's view pushes the
     * named control's current value to the client again.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * This is also empty here, whereas the platform refreshes that row's value of the named
     * control on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * This is empty in this stub, whereas the platform sends the actions queued on the given view,
     * such as a parent page changed from here, to the client together with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlState(key).putAll(metadata);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    @Override
    public void download(String url) {
        Runtime.print("  download: " + (url.startsWith("tempfile/") ? kd.bos.cache.TempFileCache.file(url).getPath() : url));
    }

    @Override
    public void openUrl(String url) {
        Runtime.print("  open url: " + url);
    }

    @Override
    public void activate() {
        Runtime.focus(this);
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            controls.remove(key);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == kd.bos.form.IClientViewProxy.class) {
            return (T) new kd.bos.mvc.form.ClientViewProxy(getPageId());
        }
        if (serviceClass == kd.bos.form.IPageCache.class) {
            return (T) getPageCache();
        }
        throw new UnsupportedOperationException("no service " + serviceClass.getName());
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parent == null ? this : parent;
    }

    /** Opens this page: the plug-in events in the host's order. Returns false when preOpenForm cancels. */
    boolean open() {
        for (String cls : pluginClasses()) {
            AbstractFormPlugin p = Runtime.instantiate(cls);
            p.setView(this);
            plugins.add(p);
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        kd.bos.form.events.PreOpenFormEventArgs pre = new kd.bos.form.events.PreOpenFormEventArgs(showParameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Runtime.print("  cannot open " + showParameter.getFormId() + ": " + pre.getCancelMessage());
            return false;
        }
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(showParameter);
        fire(p -> p.loadCustomControlMetas(metas));
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
            new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(design.type);
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setType(typeArgs.getNewEntityType());
        }
        loadData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        model.setDataChanged(false);
        return true;
    }

    protected List<String> pluginClasses() {
        return design.plugins;
    }

    protected void loadData() {
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        DynamicObject copy = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getCopyData() : null;
        if (pk != null && design.isEntity()) {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else if (copy != null) {
            model.createNewData();
            model.setDataEntity(copy);
            fire(p -> p.afterCopyData(new EventObject(this)));
        } else {
            model.createNewData();
            AppParam appParam = appParam();
            if (appParam != null) {
                // a parameter form is made new from the app's saved parameters
                Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
                design.raw.getJSONObject("fields").keySet().stream().filter(params::containsKey)
                    .forEach(k -> model.getDataEntity().set(k, Store.convertSimple(model.getProperty(k), params.get(k))));
            }
            kd.bos.entity.datamodel.events.BizDataEventArgs created = new kd.bos.entity.datamodel.events.BizDataEventArgs();
            fire(p -> p.createNewData(created));
            if (created.getDataEntity() != null) {
                model.setDataEntity(created.getDataEntity());
            }
            Object treeParent = showParameter.getCustomParam("tree_parent_id");
            if (treeParent instanceof Map && model.getProperty("parent") != null) {
                // a group added under a tree node gets that node as its parent
                model.setValue("parent", Long.valueOf(String.valueOf(((Map<?, ?>) treeParent).get("value"))));
            }
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    /** The app parameters (at the root org) a parameter form edits: the design's "appParam" names the app. */
    private AppParam appParam() {
        String app = design.raw.getString("appParam");
        return app == null ? null : new AppParam(AppMetadataCache.getAppInfo(app).getId(), OrgUnitServiceHelper.getRootOrgId());
    }

    public ShowType showType() {
        return showParameter.getOpenStyle().getShowType();
    }

    /** What the user sees of this page. */
    public List<String> render() {
        List<String> lines = new ArrayList<>();
        lines.add("[" + getPageId() + "] " + showParameter.getFormId() + " (" + showType()
            + (showParameter.getStatus() == null ? "" : ", " + showParameter.getStatus()) + ")");
        Render.fields(this, lines);
        for (Map.Entry<String, Map<String, Object>> e : controlStates.entrySet()) {
            Map<String, Object> state = new LinkedHashMap<>(e.getValue());
            Object root = state.remove("root");
            if (!state.isEmpty()) {
                lines.add("  " + e.getKey() + ": " + state);
            }
            if (root instanceof kd.bos.entity.tree.TreeNode) {
                Render.tree((kd.bos.entity.tree.TreeNode) root, "    ", lines);
            }
        }
        if (!hidden.isEmpty()) {
            lines.add("  hidden: " + hidden);
        }
        if (!disabled.isEmpty()) {
            lines.add("  locked: " + disabled);
        }
        for (View child : Runtime.children(this)) {
            lines.add("  " + child.showParameter.getOpenStyle().getTargetKey() + " holds [" + child.getPageId() + "] "
                + child.getEntityId() + (child instanceof ListView ? " of " + ((ListView) child).getBillFormId() : ""));
        }
        return lines;
    }
}
