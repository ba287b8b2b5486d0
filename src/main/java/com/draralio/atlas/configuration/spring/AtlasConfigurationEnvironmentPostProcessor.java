package com.draralio.atlas.configuration.spring;

import com.draralio.atlas.configuration.args.GetParametersByPathArgs;
import com.draralio.atlas.configuration.builder.ConfigurationServiceBuilder;
import com.draralio.atlas.configuration.config.AtlasConfigurationConfig;
import com.draralio.atlas.configuration.service.ConfigurationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Automatically loads external configuration into Spring environment during application startup.
 * <p>
 * This processor runs early in Spring Boot startup, before @ConfigurationProperties beans
 * are created. Configurations loaded here become available to both @Value annotations and
 * @ConfigurationProperties beans.
 * </p>
 * <p>
 * <b>Features:</b>
 * <ul>
 *   <li>Loads from multiple providers (SSM, FILE) and merges them, later providers winning</li>
 *   <li>Fail-fast support to prevent production issues</li>
 *   <li>Security-aware logging with sensitive data masking</li>
 *   <li>Error handling and diagnostics</li>
 * </ul>
 */
public class AtlasConfigurationEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    private static final String ATLAS_PROPERTY_SOURCE_NAME = "atlasConfiguration";
    /**
     * Properties bound into AtlasConfigurationConfig live under this prefix, for example
     * atlas.configuration.enabled.
     */
    private static final String CONFIG_PREFIX = "atlas.configuration";

    /**
     * Record to hold loaded configuration results.
     *
     * @param configurations The loaded configuration parameters
     * @param loadDuration   Time taken to load configurations (in milliseconds)
     */
    private record LoadedConfigurations(
        Map<String, String> configurations,
        long loadDuration
    ) {}

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        printInitializationHeader();

        try {
            // Starts after the header and covers binding, initialization, loading and injection.
            // It feeds the total time in the summary.
            long startTime = System.currentTimeMillis();

            // Bind and validate configuration
            AtlasConfigurationConfig config = loadAndValidateConfig(environment);
            // A null config means the block is absent, could not be bound, or is disabled. The
            // environment is left untouched and startup continues.
            if (config == null) {
                return;
            }

            // Initialize providers
            long initDuration = initializeProviders(config);

            // Get configuration services
            List<ConfigurationService> services = getConfigurationServices(config);

            // Load and merge configurations
            LoadedConfigurations loadedConfigs = loadAndMergeConfigurations(services, config);

            // Log sample configurations
            logSampleConfigurations(loadedConfigs.configurations);

            // Inject into Spring environment
            injectIntoSpringEnvironment(environment, loadedConfigs.configurations);

            // Print success summary
            printSuccessSummary(startTime, initDuration, loadedConfigs, services.size());

        } catch (Exception e) {
            // handleInitializationFailure always throws, so any exception from the steps above
            // aborts startup whatever the fail-fast setting is.
            handleInitializationFailure(e);
        }
    }

    /**
     * Prints the initialization header.
     */
    private void printInitializationHeader() {
        System.out.println("Atlas Configuration - Initialization Starting");
    }

    /**
     * Loads and validates the configuration.
     *
     * @param environment the Spring environment
     * @return the configuration object, or null if skipped
     */
    private AtlasConfigurationConfig loadAndValidateConfig(ConfigurableEnvironment environment) {
        AtlasConfigurationConfig config = bindConfiguration(environment);

        if (config == null) {
            System.out.println("Atlas Configuration not found in environment. Skipping.");
            return null;
        }

        // Only an explicit true enables loading. An unset (null) flag counts as disabled.
        if (!Boolean.TRUE.equals(config.getEnabled())) {
            System.out.println("\n⊘ Atlas Configuration is disabled. Skipping.");
            return null;
        }

        return config;
    }

    /**
     * Binds the configuration from Spring environment.
     *
     * @param environment the Spring environment
     * @return the bound configuration, or null if binding fails
     */
    private AtlasConfigurationConfig bindConfiguration(ConfigurableEnvironment environment) {
        try {
            System.out.println("\n[1/4] Binding Configuration");

            Binder binder = Binder.get(environment);
            // orElse(null) covers the case where nothing under the prefix is bound. Binding
            // exceptions are caught below and also return null, so a malformed block skips loading
            // instead of failing.
            AtlasConfigurationConfig config = binder.bind(CONFIG_PREFIX, AtlasConfigurationConfig.class)
                    .orElse(null);

            if (config != null) {
                System.out.println("      ✓ Provider: " + config.getProviderName());
                System.out.println("      ✓ Enabled: " + config.getEnabled() + " | Fail-fast: " + config.getFailFast());
            }

            return config;

        } catch (Exception e) {
            System.err.println("      ✗ Failed to bind configuration: " + e.getMessage());
            e.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Initializes all configuration providers.
     *
     * @param config the configuration object
     * @return initialization duration in milliseconds
     */
    private long initializeProviders(AtlasConfigurationConfig config) {
        System.out.println("\n[2/4] Initializing Provider");

        long startTime = System.currentTimeMillis();
        AtlasConfigurationInitializer.initialize(config);
        long duration = System.currentTimeMillis() - startTime;

        // Zero means initialize returned without registering anything and without throwing.
        if (AtlasConfigurationInitializer.getProviderCount() == 0) {
            throw new IllegalStateException("No configuration providers initialized");
        }

        return duration;
    }

    /**
     * Retrieves configuration services for the specified providers.
     *
     * @param config the configuration object
     * @return list of configuration services
     */
    private List<ConfigurationService> getConfigurationServices(AtlasConfigurationConfig config) {
        // The order of provider names sets merge precedence: a key from a later provider replaces
        // the same key from an earlier one.
        List<String> providerNames = config.getProviderNames();
        List<ConfigurationService> services = new ArrayList<>();

        for (String providerName : providerNames) {
            if (!ConfigurationServiceBuilder.hasProvider(providerName)) {
                // handleMissingProvider always throws, so the add below runs only for providers
                // the builder reports as present.
                handleMissingProvider(providerName, config.getFailFast());
            }
            services.add(ConfigurationServiceBuilder.getConfigurationService(providerName));
        }

        return services;
    }

    /**
     * Handles the case when a provider is not found.
     *
     * @param providerName the missing provider name
     * @param failFast whether to fail fast
     */
    private void handleMissingProvider(String providerName, Boolean failFast) {
        System.err.println("ERROR: Default provider '" + providerName + "' not found in registry.");
        System.err.println("Available providers: " +
            (ConfigurationServiceBuilder.getProviderCount() > 0 ?
                "Check logs above for initialized providers" : "None"));

        // Both branches throw. Fail-fast only changes the message.
        if (Boolean.TRUE.equals(failFast)) {
            throw new IllegalStateException(
                "Default configuration provider not found: " + providerName +
                ". Check your atlas.configuration.provider-name setting."
            );
        } else {
            System.err.println("Fail-fast is disabled. Continuing without configurations.");
            throw new IllegalStateException("Provider not found but fail-fast disabled");
        }
    }

    /**
     * Loads and merges configurations from all providers.
     *
     * @param services list of configuration services
     * @param config the configuration object
     * @return loaded configurations and load duration
     */
    private LoadedConfigurations loadAndMergeConfigurations(
            List<ConfigurationService> services,
            AtlasConfigurationConfig config) {

        System.out.println("\n[3/4] Loading Configurations");
        if (services.size() > 1) {
            System.out.println("      Merge Strategy: LAST_WINS (later providers override earlier)");
        }

        long startTime = System.currentTimeMillis();
        // A LinkedHashMap keeps first-insertion order. A key overridden later keeps its original
        // position but takes the new value, so the sample shows the earliest loaded keys.
        Map<String, String> merged = new LinkedHashMap<>();
        int totalOverrides = 0;

        for (int i = 0; i < services.size(); i++) {
            ConfigurationService service = services.get(i);
            String providerName = service.getProviderName();
            System.out.println("      [" + (i + 1) + "/" + services.size() + "] Loading from: " + providerName);
            System.out.println("          Path: " + service.getPathPrefix());

            // Loads every parameter under the service's own path prefix, including nested paths,
            // with values decrypted.
            Map<String, String> configurations = service.getParametersByPath(
                GetParametersByPathArgs.builder()
                    .path(service.getPathPrefix())
                    .recursive(true)
                    .decrypt(true)
                    .build()
            );

            if (configurations != null && !configurations.isEmpty()) {
                // Overrides must be counted before putAll, because afterwards every incoming key
                // is present. Example: merged {a, b} plus provider {b, c} gives 1 override and 3
                // merged keys.
                int overrides = 0;
                for (String key : configurations.keySet()) {
                    if (merged.containsKey(key)) {
                        overrides++;
                    }
                }

                merged.putAll(configurations); // LAST_WINS
                totalOverrides += overrides;

                String overrideInfo = overrides > 0 ? " (" + overrides + " overrides)" : "";
                System.out.println("          ✓ Loaded " + configurations.size() + " parameters" + overrideInfo);
            } else {
                System.err.println("          ⚠ No configurations loaded from: " + providerName);
                // A null or empty result from one provider is only a warning unless fail-fast is
                // on. With fail-fast on, handleEmptyConfigurations always throws, so one empty
                // provider aborts the whole load.
                if (Boolean.TRUE.equals(config.getFailFast())) {
                    handleEmptyConfigurations(providerName, service.getPathPrefix(), config.getFailFast());
                }
            }
        }

        long duration = System.currentTimeMillis() - startTime;

        // Without fail-fast, startup continues and an empty property source is still injected.
        if (merged.isEmpty()) {
            System.err.println("      ✗ No configurations loaded from any provider");
            if (Boolean.TRUE.equals(config.getFailFast())) {
                throw new IllegalStateException("No configurations loaded from any provider");
            }
        }

        String mergeInfo = totalOverrides > 0 ? " (" + totalOverrides + " total overrides)" : "";
        System.out.println("      ✓ Total: " + merged.size() + " configurations in " + duration + "ms" + mergeInfo);

        return new LoadedConfigurations(merged, duration);
    }

    /**
     * Handles the case when configurations are empty.
     *
     * @param providerName the provider name
     * @param path the configuration path
     * @param failFast whether to fail fast
     */
    private void handleEmptyConfigurations(String providerName, String path, Boolean failFast) {
        System.err.println("WARNING: No configurations loaded from provider: " + providerName);
        System.err.println("Path: " + path);
        System.err.println("Application will start with no external configurations.");

        if (Boolean.TRUE.equals(failFast)) {
            throw new IllegalStateException(
                "No configurations loaded from provider: " + providerName +
                ". Check your configuration source and path settings."
            );
        } else {
            throw new IllegalStateException("No configurations loaded but fail-fast disabled");
        }
    }

    /**
     * Logs a sample of the loaded configurations.
     *
     * @param configurations the loaded configurations
     */
    private void logSampleConfigurations(Map<String, String> configurations) {
        System.out.println("      Sample (first 5):");

        // Shows the first five entries in merge order. Example: 12 entries print 5 lines and then
        // "... and 7 more".
        configurations.entrySet().stream()
            .limit(5)
            .forEach(entry ->
                System.out.println("        • " + entry.getKey() + " = " + maskSensitiveValue(entry.getKey(), entry.getValue()))
            );

        if (configurations.size() > 5) {
            System.out.println("        ... and " + (configurations.size() - 5) + " more");
        }
    }

    /**
     * Injects configurations into the Spring environment.
     *
     * @param environment the Spring environment
     * @param configurations the configurations to inject
     */
    private void injectIntoSpringEnvironment(ConfigurableEnvironment environment, Map<String, String> configurations) {
        System.out.println("\n[4/4] Injecting into Spring Environment");

        // Copied into a Map<String, Object> because MapPropertySource takes that type. Lookups are
        // by key, so losing the merge order here does not matter.
        Map<String, Object> configMap = new HashMap<>(configurations);
        MapPropertySource propertySource = new MapPropertySource(ATLAS_PROPERTY_SOURCE_NAME, configMap);

        // addFirst gives these values precedence over every property source present at this point,
        // including application files, system properties and environment variables. addFirst also
        // replaces any existing source of the same name, so running this again does not stack
        // copies.
        environment.getPropertySources().addFirst(propertySource);

        System.out.println("      ✓ Property source: " + ATLAS_PROPERTY_SOURCE_NAME);
    }

    /**
     * Prints the success summary.
     *
     * @param startTime the start time
     * @param initDuration initialization duration
     * @param loadedConfigs loaded configurations information
     * @param providerCount number of providers
     */
    private void printSuccessSummary(long startTime, long initDuration, LoadedConfigurations loadedConfigs, int providerCount) {
        long totalDuration = System.currentTimeMillis() - startTime;

        System.out.println();
        System.out.println("╔════════════════════════════════════════════════════════════════╗");
        System.out.println("║              ✓ Atlas Configuration Complete                   ║");
        System.out.println("╠════════════════════════════════════════════════════════════════╣");
        // %-44s pads each row to 44 characters so the right border lines up. Longer text pushes
        // the border out.
        System.out.println("║  Providers:      " + String.format("%-44s", providerCount + " provider(s) loaded") + " ║");
        System.out.println("║  Configurations: " + String.format("%-44s", loadedConfigs.configurations.size() + " properties loaded") + " ║");
        System.out.println("║  Total Time:     " + String.format("%-44s", totalDuration + "ms") + " ║");
        System.out.println("║  Status:         " + String.format("%-44s", "@Value & @ConfigurationProperties ready") + " ║");
        System.out.println("╚════════════════════════════════════════════════════════════════╝");
        System.out.println();
    }

    /**
     * Handles initialization failures.
     *
     * @param e the exception that occurred
     */
    private void handleInitializationFailure(Exception e) {
        System.err.println();
        System.err.println("╔════════════════════════════════════════════════════════════════╗");
        System.err.println("║              ✗ Atlas Configuration FAILED                     ║");
        System.err.println("╚════════════════════════════════════════════════════════════════╝");
        System.err.println("Error: " + e.getMessage());
        e.printStackTrace(System.err);

        // Rethrown so the exception propagates out of postProcessEnvironment and halts startup.
        throw new IllegalStateException("Atlas Configuration initialization failed", e);
    }

    /**
     * Masks sensitive values for security.
     *
     * @param key Configuration key
     * @param value Configuration value
     * @return Masked value if sensitive, original value otherwise
     */
    private String maskSensitiveValue(String key, String value) {
        // A null key or value is returned unchanged.
        if (key == null || value == null) {
            return value;
        }

        String lowerKey = key.toLowerCase();
        // Plain substring match on the lowercased key, so any key merely containing "key" (for
        // example "cache.keyspace") is masked as well. Masking only affects this console output.
        // The injected values stay unmasked.
        boolean isSensitive =
            lowerKey.contains("password") ||
            lowerKey.contains("secret") ||
            lowerKey.contains("key") ||
            lowerKey.contains("token") ||
            lowerKey.contains("credential");

        if (isSensitive) {
            return "***MASKED***";
        }

        // Truncate long values for readability
        return value.length() > 50 ? value.substring(0, 50) + "..." : value;
    }

    /**
     * Defines the order in which this processor runs.
     * <p>
     * Lower values = higher precedence = runs earlier.
     *
     * @return precedence order
     */
    @Override
    public int getOrder() {
        // Runs right after Spring Boot's config-data processor (order HIGHEST_PRECEDENCE + 10), so
        // atlas.configuration.* values from application files are already in the environment when
        // binding. Moving this below that order would make binding find nothing and skip loading.
        return Ordered.HIGHEST_PRECEDENCE + 15;
    }
}
