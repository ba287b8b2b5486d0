/*
 * Mutable job summary holding a name, an id and a scheduled time in milliseconds, with
 * Lombok-generated getters, setters and toString.
 */
package com.draralio.atlas.scheduler.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SchedulerJob {
    private String jobName;
    private String id;
    private Long scheduledTime;
}
