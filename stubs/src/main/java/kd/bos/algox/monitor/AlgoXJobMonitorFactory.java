/* Stand-in for the host platform: the AlgoX job monitor, which shows a job's detail page at its URL. */
package kd.bos.algox.monitor;

public class AlgoXJobMonitorFactory {
    private static final AlgoXJobMonitorFactory MONITOR = new AlgoXJobMonitorFactory();

    public static AlgoXJobMonitorFactory getAlgoXJobMonitor() {
        return MONITOR;
    }

    public String getJobDetailUrl(String jobId) {
        return "algox/monitor/job.html?jobId=" + jobId;
    }
}
