/*
 * Records questions put to an AI agent in psa_aireportlog log entries and fills in the answer,
 * either on the calling thread or on a cached thread pool. Each path first saves a log with status
 * A, then answer calls the ai service and saves the content with status B. The async path returns
 * the log id at once and keeps progress in ExecuteCache under that id, so a caller polls the cache
 * and then reads the answer with getAIReportLogContent.
 */
package kd.fi.psa.business.aireport;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.base.bservice.ExcuteCacheInfo;
import kd.fi.psa.business.base.bservice.ExecuteCache;

/**
 * AI报告：向智能体提问，问答记入AI报告日志（psa_aireportlog）；异步提问的进度按日志ID记在执行缓存中
 */
public class AIReportHelper {

    private static final Log log = LogFactory.getLog(AIReportHelper.class);
    /**
     * Cached pool for async questions, so queryAgentAsync returns before the agent answers.
     */
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("psa-aireport");

    /**
     * 同步提问，返回日志ID；失败时为 0
     */
    public static long queryAgent(String agentNumber, String query) {
        try {
            // The log is saved before the question is asked, so its id exists even if the service
            // call fails.
            DynamicObject logDy = createLog(agentNumber, query);
            answer(logDy);
            return logDy.getLong("id");
        } catch (Exception e) {
            // Any failure, in saving or asking, is logged and reported as id 0 rather than thrown.
            log.error("queryAgent error", e);
            return 0L;
        }
    }

    /**
     * 异步提问，返回日志ID（失败时为 0）；回答完成前进度记在执行缓存中（键为日志ID）
     */
    public static long queryAgentAsync(String agentNumber, String query) {
        try {
            DynamicObject logDy = createLog(agentNumber, query);
            // The cache key is the log id as a string, the same value the caller gets back.
            String key = String.valueOf(logDy.getLong("id"));
            // Marks the question as started at 10 percent before the task is queued, so an early
            // poll already finds an entry.
            ExecuteCache.put(key, progress(false, 10));
            POOL.submit(() -> {
                try {
                    answer(logDy);
                } catch (Exception e) {
                    log.error("queryAgentAsync error", e);
                }
                // Written whether answer succeeded or threw; the saved log keeps status A when the
                // service call throws, so the log status, not this flag, tells success.
                ExecuteCache.put(key, progress(true, 100));
                return null;
            });
            return logDy.getLong("id");
        } catch (Exception e) {
            log.error("queryAgentAsync error", e);
            return 0L;
        }
    }

    public static String getAIReportLogContent(long logId) {
        DynamicObject logDy = BusinessDataServiceHelper.loadSingle(logId, "psa_aireportlog");
        // Null when no log has that id; the content stays empty until answer has saved it.
        return logDy == null ? null : logDy.getString("content");
    }

    private static DynamicObject createLog(String agentNumber, String query) {
        DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("psa_aireportlog");
        logDy.set("agentnumber", agentNumber);
        logDy.set("query", query);
        logDy.set("status", "A");
        logDy.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{logDy});
        return logDy;
    }

    private static void answer(DynamicObject logDy) {
        // The agent number and query are read back from the log object, so answer works only on a
        // log built by createLog.
        String content = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiAgentService", "askAgent",
            logDy.getString("agentnumber"), logDy.getString("query"));
        logDy.set("content", content);
        logDy.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{logDy});
    }

    private static ExcuteCacheInfo progress(boolean complete, int progress) {
        ExcuteCacheInfo info = new ExcuteCacheInfo();
        info.setComplete(complete);
        info.setProgress(progress);
        return info;
    }
}
