/*
 * Converts a Cloud Scheduler Job into a SchedulerJob, copying the full resource name and the
 * schedule time in milliseconds. The id field is left unset.
 */
package com.draralio.atlas.scheduler.util;

import com.google.cloud.scheduler.v1.Job;
import com.google.protobuf.Timestamp;
import com.draralio.atlas.scheduler.response.SchedulerJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSchedulerUtil {

  private static final Logger log = LogManager.getLogger(GCSchedulerUtil.class);

  public static SchedulerJob parseJob(Job job) {
    SchedulerJob schedulerJob = new SchedulerJob();
    schedulerJob.setJobName(job.getName());
    Timestamp scheduledTime = job.getScheduleTime();
    // Nanoseconds are dropped: 90 seconds and 500000000 nanos give 90000.
    Long millis = scheduledTime.getSeconds() * 1000L;
    schedulerJob.setScheduledTime(millis);
    return schedulerJob;
  }
}
