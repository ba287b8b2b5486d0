/*
 * Enumerates scheduler kinds; GCS is its only constant.
 */
package com.draralio.atlas.scheduler.enums;

public enum SchedulerType {
  GCS;
}
