/* Stand-in for the host platform: how a job runs. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
