package com.draralio.atlas.scheduler.response;

public class SchedulerJob {
    private String jobName;
    private String id;
    /**
     * Epoch milliseconds when filled by GCSchedulerUtil.parseJob, in whole seconds, e.g.
     * 1700000000 s becomes 1700000000000.
     */
    private Long scheduledTime;

    public String getJobName() {
        return jobName;
    }

    public String getId() {
        return id;
    }

    public Long getScheduledTime() {
        return scheduledTime;
    }

    public void setJobName(final String jobName) {
        this.jobName = jobName;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setScheduledTime(final Long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    @Override
    public String toString() {
        return "SchedulerJob(jobName=" + this.getJobName() + ", id=" + this.getId() + ", scheduledTime=" + this.getScheduledTime() + ")";
    }
}
