package com.draralio.atlas.scheduler.enums;

/**
 * How often a job runs; AtlasSchedulerUtil turns each into a cron string.
 */
public enum ScheduleType {
  ONCE,
  HOURLY,
  DAILY,
  WEEKLY,
  MONTHLY,
  CUSTOM_DAYS
}
