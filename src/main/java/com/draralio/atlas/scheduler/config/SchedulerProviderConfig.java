package com.draralio.atlas.scheduler.config;

import com.draralio.atlas.scheduler.enums.SchedulerType;

import lombok.Data;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
public class SchedulerProviderConfig {
  private String name;
  private SchedulerType type;
  private GCSchedulerConfig gcs;
}
