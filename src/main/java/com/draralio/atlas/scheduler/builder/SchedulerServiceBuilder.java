/*
 * Builds scheduler services at startup from the configured provider list and keeps them in a
 * static registry keyed by provider name. Spring calls init after construction, and init builds
 * and registers a service for each GCS-type provider. Other code then looks services up by name
 * through the static getter.
 */
package com.draralio.atlas.scheduler.builder;

import com.draralio.atlas.scheduler.config.AtlasSchedulerConfig;
import com.draralio.atlas.scheduler.config.SchedulerProviderConfig;
import com.draralio.atlas.scheduler.service.SchedulerService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class SchedulerServiceBuilder {

    private static final Logger log = LogManager.getLogger(SchedulerServiceBuilder.class);
    private final AtlasSchedulerConfig atlasSchedulerConfig;

    /**
     * Because the map is static, registrations are shared across instances and can be read without
     * the bean. A later provider with the same name replaces the earlier entry.
     */
    private static final Map<String, SchedulerService> schedulerServiceMap = new LinkedHashMap<>();

    @PostConstruct
    public void init() throws IOException {
        List<SchedulerProviderConfig> providers = atlasSchedulerConfig.getProviders();

        if (providers == null || providers.isEmpty()) {
            log.debug("No scheduler providers found in configuration.");
            return;
        }

        log.debug("Found {} scheduler providers", providers.size());

        for (SchedulerProviderConfig provider : providers) {
            createSchedulerService(provider);
        }
    }

    private void createSchedulerService(SchedulerProviderConfig provider) throws IOException {
        log.debug("Creating Scheduler Service for provider: {}", provider.getName());

        // Only the GCS type registers anything. A provider of any other type is logged above but
        // leaves the registry unchanged.
        switch (provider.getType()) {
            case GCS -> {
                SchedulerService schedulerService = new GCSchedulerServiceBuilder().build(provider.getGcs());
                schedulerServiceMap.put(provider.getName(), schedulerService);
                log.info("Storage Service for provider '{}' has been successfully created and registered.", provider.getName());
            }
        }
    }

    /**
     * An unknown name throws instead of returning null. When no providers were configured, every
     * name is unknown.
     */
    public static SchedulerService getSchedulerService(String identifier) {
        SchedulerService service = schedulerServiceMap.get(identifier);
        if (service == null) {
            throw new IllegalArgumentException("No scheduler service found for provider: " + identifier);
        }
        return service;
    }
}
