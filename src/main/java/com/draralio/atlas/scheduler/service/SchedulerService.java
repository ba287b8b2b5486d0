/*
 * Contract for managing scheduled jobs. Create and update return the resulting SchedulerJob and
 * may throw, while get and delete declare no checked exceptions.
 */
package com.draralio.atlas.scheduler.service;

import com.draralio.atlas.scheduler.request.SchedulerJobRequest;
import com.draralio.atlas.scheduler.response.SchedulerJob;

public interface SchedulerService {

  public SchedulerJob createSchedule(SchedulerJobRequest jobRequest) throws Exception;

  public SchedulerJob updateSchedule(SchedulerJobRequest jobRequest) throws Exception;

  public SchedulerJob getSchedule(String jobName);

  public void deleteSchedule(String jobName);

}
