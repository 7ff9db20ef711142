/* Stand-in for the host platform: the form runtime. It keeps the open pages, opens and closes them with
 * their callbacks, holds the pending confirm, and prints each line the user would see. */
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public final class Runtime {
    private static final List<View> views = new ArrayList<>();
    private static final List<String> log = new ArrayList<>();
    private static View current;
    private static int pageSeq;
    private static Object[] pending;
    public static PrintStream out = System.out;

    private Runtime() {
    }

    public static void reset() {
        views.clear();
        log.clear();
        current = null;
        pending = null;
        pageSeq = 0;
        Ai.reset();
    }

    /** A new page id; a show parameter takes one when its page id is first asked for. */
    public static String newPageId() {
        return "p" + (++pageSeq);
    }

    public static void print(String line) {
        log.add(line);
        out.println(line);
    }

    /** Every line printed since the last reset. */
    public static List<String> log() {
        return log;
    }

    public static View current() {
        return current;
    }

    public static List<View> views() {
        return views;
    }

    public static void focus(View view) {
        current = view;
    }

    public static View find(String pageIdOrForm) {
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (pageIdOrForm.equals(v.getPageId()) || pageIdOrForm.equals(v.getFormId())
                || v instanceof ListView && pageIdOrForm.equals(((ListView) v).getBillFormId())) {
                return v;
            }
        }
        return null;
    }

    public static List<View> children(View parent) {
        List<View> list = new ArrayList<>();
        for (View v : views) {
            if (v.parent == parent && v.showType() == ShowType.InContainer) {
                list.add(v);
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static <T> T instantiate(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** Opens a page; returns null when there is no design for it or a plug-in cancels the open. */
    public static View show(FormShowParameter sp, View parent) {
        // the host carries custom parameters to the page as JSON: a project object arrives as a JSON object,
        // a set as a JSON array
        sp.getCustomParams().replaceAll((k, v) -> v != null && (v.getClass().getName().startsWith("kd.fi.psa.") || v instanceof java.util.Set)
            ? com.alibaba.fastjson.JSON.toJSON(v) : v);
        // a page keeps the id its show parameter already gave out, unless an open page has it
        if (find(sp.getPageId()) != null) {
            sp.setPageId(newPageId());
        }
        if (parent != null) {
            sp.setParentPageId(parent.getPageId());
            sp.setParentFormId(parent.getFormId());
        }
        if (parent != null && sp.getOpenStyle().getShowType() == ShowType.InContainer) {
            for (View old : children(parent)) {
                if (String.valueOf(old.showParameter.getOpenStyle().getTargetKey()).equals(sp.getOpenStyle().getTargetKey())) {
                    closeQuietly(old);
                }
            }
        }
        View view;
        if (sp instanceof ListShowParameter && Meta.get(((ListShowParameter) sp).getBillFormId()) == null) {
            // the list of an entity of another app (or not designed here): shown by the host
            print("  list of " + ((ListShowParameter) sp).getBillFormId() + " shown (host page) " + sp.getCustomParams());
            return null;
        } else if (sp instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) sp, Meta.require(((ListShowParameter) sp).getBillFormId()), parent);
        } else {
            Meta.Form design = Meta.get(sp.getFormId());
            if (design == null) {
                print("  page " + sp.getFormId() + " shown (host page) " + sp.getCustomParams());
                return null;
            }
            view = "report".equals(design.kind) ? new ReportView(sp, design, parent) : new View(sp, design, parent);
        }
        views.add(view);
        View before = current;
        if (sp.getOpenStyle().getShowType() != ShowType.InContainer || parent == null) {
            current = view;
        }
        boolean opened;
        try {
            opened = view.open();
        } catch (RuntimeException e) {
            views.remove(view);
            current = before;
            throw e;
        }
        if (!opened) {
            views.remove(view);
            current = before;
            return null;
        }
        print("  opened [" + view.getPageId() + "] " + (view instanceof ListView ? "list of " + ((ListView) view).getBillFormId()
            : sp.getFormId()) + " (" + sp.getOpenStyle().getShowType()
            + (sp.getOpenStyle().getTargetKey() == null ? "" : " in " + sp.getOpenStyle().getTargetKey()) + ")");
        if (sp instanceof ListShowParameter && ((ListShowParameter) sp).isLookUp()) {
            view.render().forEach(Runtime::print);
        }
        return view;
    }

    private static void closeQuietly(View view) {
        for (View child : children(view)) {
            closeQuietly(child);
        }
        views.remove(view);
        view.markClosed();
        if (current == view) {
            current = view.parent != null && !view.parent.isClosed() ? view.parent : views.isEmpty() ? null : views.get(views.size() - 1);
        }
    }

    /** Closes a page and its embedded pages, then calls the opener's closedCallBack with the return data. */
    public static void close(View view) {
        if (view.isClosed()) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closeQuietly(view);
        print("  closed [" + view.getPageId() + "] " + view.getFormId());
        CloseCallBack cb = view.showParameter.getCloseCallBack();
        if (cb != null && view.parent != null && !view.parent.isClosed()) {
            callBack(view.parent, cb, view.getReturnData());
        }
    }

    /** Hands return data to the plug-in (or host callback) a close callback names, on the opener's page. */
    public static void callBack(View parent, CloseCallBack cb, Object returnData) {
        if (cb.getPlugin() instanceof java.util.function.Consumer) {
            @SuppressWarnings("unchecked")
            java.util.function.Consumer<Object> hostCallBack = (java.util.function.Consumer<Object>) cb.getPlugin();
            hostCallBack.accept(returnData);
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
        for (AbstractFormPlugin p : parent.getPlugins()) {
            if (p == cb.getPlugin() || cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName())) {
                p.closedCallBack(e);
            }
        }
    }

    static void confirm(View view, String message, MessageBoxOptions options, ConfirmCallBackListener listener,
                        Map<Integer, String> btnNames) {
        confirm(view, message, options, listener, btnNames, null);
    }

    /** A confirm; the answer hands the custom value back to the listener. */
    static void confirm(View view, String message, MessageBoxOptions options, ConfirmCallBackListener listener,
                        Map<Integer, String> btnNames, String customValue) {
        pending = new Object[]{view, listener, customValue};
        print("  confirm: " + message + " [" + options + (btnNames == null || btnNames.isEmpty() ? "" : " " + btnNames) + "]");
    }

    /** The user's answer to the pending confirm. */
    public static void answer(MessageBoxResult result) {
        if (pending == null) {
            throw new IllegalStateException("no confirm is waiting for an answer");
        }
        View view = (View) pending[0];
        ConfirmCallBackListener listener = (ConfirmCallBackListener) pending[1];
        String customValue = (String) pending[2];
        pending = null;
        if (listener == null) {
            return;
        }
        if (listener.getOperate() != null) {
            if (result == MessageBoxResult.Yes || result == MessageBoxResult.OK) {
                listener.getOperate().getParameter().put("sourceName", "MessageCallBackType");
                view.invokeOperation(listener.getOperate().getOperateKey(), listener.getOperate().getOption(),
                    listener.getOperate().getParameter());
            }
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(), result, customValue);
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }
}
