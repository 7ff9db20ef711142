/* Stand-in for the host platform: the base of tasks the scheduler runs; here they run in process. */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final Map<String, Object> customData = new HashMap<>();
    private int progress;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Data the task hands back to the page that waits for it. */
    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public void feedbackProgress(int progress) {
        this.progress = progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public int getProgress() {
        return progress;
    }
}
