/* Stand-in for the host platform: the client of the AlgoX job service; a job exists while its
 * instance row (cbs_algox_jobinst) is in the store. */
package kd.bos.algox.jobclient;

import kd.bos.orm.query.QFilter;

public class JobClientFactory {
    private static final JobClientFactory CLIENT = new JobClientFactory();

    public static JobClientFactory get() {
        return CLIENT;
    }

    public boolean checkJobExists(String jobId) {
        return !host.Query.find("cbs_algox_jobinst", new QFilter("jobid", "=", jobId).toArray(), null, 1).isEmpty();
    }
}
