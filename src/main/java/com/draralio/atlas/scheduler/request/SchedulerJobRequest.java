package com.draralio.atlas.scheduler.request;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * The body carries scheduleType, nextInterval and scheduleDays, and is also sent as the job's
 * JSON payload.
 */
@Data
@Builder
public class SchedulerJobRequest {
  private String jobName;
  private String jobUri;
  private String timezone;
  private Map<String, Object> body;
  private Map<String, String> headers;
}
