/*
 * Provides a tool form with two toolbar actions: a report-item data query and an AI agent call.
 * The query builds an API parameter from optional form fields, calls RPTItemFasindexApiHelper and
 * writes the parameters and result as JSON into the large text field. The agent call runs either
 * synchronously or asynchronously, and both paths end in showAgentQueryResult with a log id. In
 * async mode the log id is kept in the page cache under "agentquery", and each progress-bar tick
 * checks ExecuteCache for it. Once the cached call is complete, the tick shows the result, stops
 * and hides the bar and removes the cache entry.
 */
package kd.fi.psa.formplugin.tools;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.psa.business.aireport.AIReportHelper;
import kd.fi.psa.business.aireport.MarkdownToWordAttachmentService;
import kd.fi.psa.business.base.bservice.ExcuteCacheInfo;
import kd.fi.psa.business.base.bservice.ExecuteCache;
import kd.fi.psa.common.enums.RPTItemBenchmarksEnum;
import kd.fi.psa.common.enums.RPTItemUnitEnum;
import kd.fi.psa.webapi.airpt.controller.RPTItemFasindexApiHelper;
import kd.fi.psa.webapi.airpt.model.RPTItemApiQueryParam;
import kd.fi.psa.webapi.airpt.model.RPTItemApiResult;

/**
 * @description AI报告工具界面插件
 */
public class AIReportUtilFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // Progress ticks reach onProgress only after this listener is added and the bar has been
        // started by startProgress.
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The bar and its message stay hidden until an async agent call starts.
        this.getView().setVisible(false, "progressbarap", "progressmsg");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "baritem_query":
                queryFasindex();
                break;
            case "baritem_agent":
                invokeAgent();
                break;
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // No cached log id means no async call is pending, so the tick does nothing.
        String logId = getPageCache().get("agentquery");
        if (ObjectUtils.isEmpty(logId)) {
            return;
        }
        ExcuteCacheInfo cache = ExecuteCache.getCache(logId);
        if (ObjectUtils.isEmpty(cache)) {
            return;
        }
        // On the completing tick the result is shown before the cache entry is removed, and the
        // bar is stopped so no further ticks arrive.
        if (cache.isComplete()) {
            ProgressBar progressBar = this.getControl("progressbarap");
            showAgentQueryResult(Long.parseLong(logId));
            progressBar.stop();
            ExecuteCache.remove(logId);
            this.getView().setVisible(false, "progressbarap", "progressmsg");
        }
        // The progress always comes from the cache entry, including on the completing tick.
        progressEvent.setProgress(cache.getProgress());
    }

    /**
     * Each filter is optional: an empty field leaves its parameter unset, and org, period and
     * index are sent by name rather than id.
     */
    private void queryFasindex() {
        RPTItemApiQueryParam apiParam = new RPTItemApiQueryParam();
        Object value = this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(value)) {
            apiParam.setOrgName(((DynamicObject) value).getString("name"));
        }

        value = this.getModel().getValue("analysisperiod");
        if (!ObjectUtils.isEmpty(value)) {
            apiParam.setPeriodName(((DynamicObject) value).getString("name"));
        }

        value = this.getModel().getValue("benchmarks");
        if (!ObjectUtils.isEmpty(value)) {
            // The stored value is looked up as a string code; an unknown code returns null and
            // leaves benchmarks unset.
            RPTItemBenchmarksEnum benchmarkEnum = RPTItemBenchmarksEnum.getEnum(String.valueOf(value));
            if (benchmarkEnum != null) {
                apiParam.setBenchmarks(benchmarkEnum.getName());
            }
        }

        value = this.getModel().getValue("unit");
        if (!ObjectUtils.isEmpty(value)) {
            try {
                // A non-numeric unit falls back to THOUSAND_YUAN, while a numeric code with no
                // matching enum leaves the unit unset; for example, "abc" gives thousand yuan.
                RPTItemUnitEnum unitEnum = RPTItemUnitEnum.getEnum(Integer.parseInt(String.valueOf(value)));
                if (unitEnum != null) {
                    apiParam.setUnit(unitEnum.getName());
                }
            } catch (NumberFormatException e) {
                apiParam.setUnit(RPTItemUnitEnum.THOUSAND_YUAN.getName());
            }
        }

        value = this.getModel().getValue("fasindex");
        if (!ObjectUtils.isEmpty(value)) {
            apiParam.setFasindexName(((DynamicObject) value).getString("name"));
        }

        // The output has a "参数:" section with the parameter JSON, a blank line, then a "结果:"
        // section.
        StringBuilder sb = new StringBuilder();
        sb.append("参数:\n").append(JSON.toJSONString(apiParam));
        sb.append("\n\n结果:\n");

        RPTItemFasindexApiHelper apihelper = new RPTItemFasindexApiHelper();
        CustomApiResult<RPTItemApiResult> result = apihelper.getRPTItemDatas(apiParam);
        // A null result is replaced by a fixed failure JSON so the output always has a result
        // section.
        if (result == null) {
            sb.append("{\"success\":false,\"message\":\"参数解析失败\"}");
        } else {
            // The second argument asks fastjson for pretty-printed, indented output.
            sb.append(JSON.toJSONString(result, true));
        }
        this.getModel().setValue("largetext", sb.toString());
        this.getView().updateView("largetext");
    }

    private void invokeAgent() {
        // The earlier output is cleared first, so old text does not remain while validation tips
        // show or an async call runs.
        this.getModel().setValue("largetext", " ");
        this.getView().updateView("largetext");

        Object agent = this.getModel().getValue("agent");
        if (ObjectUtils.isEmpty(agent)) {
            this.getView().showTipNotification("请选择智能体。");
            return;
        }
        Object query = this.getModel().getValue("agentquery");
        if (ObjectUtils.isEmpty(query)) {
            this.getView().showTipNotification("请输入提问。");
            return;
        }
        boolean isAsync = (boolean) this.getModel().getValue("isasync");

        String agentNumber = ((DynamicObject) agent).getString("number");
        String queryStr = String.valueOf(query);

        // The value is a log id; showAgentQueryResult treats zero or less as a failed query.
        long result = 0L;
        if (isAsync) {
            // The bar starts before the request is sent and the id is cached only after it
            // returns, so ticks in between return early.
            startProgress();
            result = AIReportHelper.queryAgentAsync(agentNumber, queryStr);
            if (result <= 0) {
                ProgressBar progressBar = this.getControl("progressbarap");
                progressBar.stop();
                this.getView().setVisible(false, "progressbarap", "progressmsg");
                showAgentQueryResult(result);
                return;
            }
            getPageCache().put("agentquery", String.valueOf(result));
        } else {
            result = AIReportHelper.queryAgent(agentNumber, queryStr);
            showAgentQueryResult(result);
        }
    }

    private void showAgentQueryResult(long logId) {
        if (logId <= 0) {
            this.getView().showTipNotification("查询失败。");
            return;
        }

        String msg = AIReportHelper.getAIReportLogContent(logId);
        if (ObjectUtils.isEmpty(msg)) {
            this.getView().showTipNotification("查询结果为空，请查看Agent开发平台的会话日志。");
            return;
        }

        // When isattachment is checked, the markdown text is also attached as a Word file named
        // "AI报告_" plus a yyyyMMdd_HHmmss timestamp. The entity psa_aireportlog, the log id and the
        // panel key attachmentpanelap are passed along with it.
        boolean isattachment = (boolean) this.getModel().getValue("isattachment");
        if (isattachment) {
            MarkdownToWordAttachmentService service = new MarkdownToWordAttachmentService();
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String fileName = "AI报告_" + timestamp;
            service.attachMarkdownAsWord("psa_aireportlog",
                    logId,
                    "attachmentpanelap",
                    msg,
                    fileName);
        }

        // The text is shown whether or not an attachment was made.
        this.getModel().setValue("largetext", msg);
        this.getView().updateView("largetext");
    }

    private void startProgress() {
        this.getView().setVisible(true, "progressbarap", "progressmsg");
        this.getModel().setValue("progressmsg", "异步调用中...");
        ProgressBar progressBar = this.getControl("progressbarap");
        // The bar starts at 5% so it shows visible progress before the first cached value arrives.
        progressBar.setPercent(5);
        progressBar.start();
    }
}
