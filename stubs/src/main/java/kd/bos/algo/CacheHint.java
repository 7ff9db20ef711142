/* Stand-in for the host platform: how long a cached data set lives; the stand-in keeps it for the
 * process's life. */
package kd.bos.algo;

public class CacheHint {
    private long timeout;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
