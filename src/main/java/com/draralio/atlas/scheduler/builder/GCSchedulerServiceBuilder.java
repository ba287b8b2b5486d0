/*
 * Turns a Google Cloud scheduler configuration into a GCSchedulerService. It checks the config,
 * takes its credentials, wraps them in CloudSchedulerSettings, and passes both the settings and
 * the config to the service constructor. Checked IO failures during setup are logged and rethrown
 * with added context.
 */
package com.draralio.atlas.scheduler.builder;

import com.google.auth.Credentials;
import com.google.cloud.scheduler.v1.CloudSchedulerSettings;
import com.draralio.atlas.scheduler.config.GCSchedulerConfig;
import com.draralio.atlas.scheduler.service.GCSchedulerService;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class GCSchedulerServiceBuilder {

    private static final Logger log = LogManager.getLogger(GCSchedulerServiceBuilder.class);

    /**
     * The credentials provider lambda returns the same Credentials instance every time the client
     * asks for it. The config is therefore turned into credentials only once per build.
     */
    protected GCSchedulerService build(GCSchedulerConfig provider) throws IOException {
        if (provider == null) {
            throw new IllegalArgumentException("GCSSchedulerConfig cannot be null");
        }

        log.debug("Building GCSchedulerService with provider: {}", provider.getProjectId());

        try {
            // Obtain Google Cloud credentials
            Credentials credentials = provider.getCredentials();
            if (credentials == null) {
                throw new IllegalStateException("Failed to obtain Google Cloud credentials");
            }

            // Build Cloud Scheduler settings with credentials
            CloudSchedulerSettings schedulerSettings = CloudSchedulerSettings.newBuilder()
                    .setCredentialsProvider(() -> credentials)
                    .build();

            // Create and return GCSchedulerService
            return new GCSchedulerService(schedulerSettings, provider);

        } catch (IOException e) {
            // Log the exception and rethrow it with additional context
            log.error("Failed to build GCSchedulerService: {}", e.getMessage());
            // The original exception is kept as the cause, so callers can still see the underlying
            // failure.
            throw new IOException("Failed to initialize Google Cloud Scheduler", e);
        }
    }
}
