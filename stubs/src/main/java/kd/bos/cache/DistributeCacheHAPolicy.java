/* Stand-in for the host platform: the availability policy of a distributed cache (no effect here). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean a, boolean b) {
    }
}
