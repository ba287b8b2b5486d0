/*
 * Binds the atlas.scheduler properties. At startup the scheduler builder reads the providers list
 * and creates services from it.
 */
package com.draralio.atlas.scheduler.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "atlas.scheduler")
public class AtlasSchedulerConfig {
    List<SchedulerProviderConfig> providers;
}
