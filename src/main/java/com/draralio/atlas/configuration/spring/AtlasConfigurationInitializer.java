package com.draralio.atlas.configuration.spring;

import com.draralio.atlas.configuration.builder.FileConfigurationServiceBuilder;
import com.draralio.atlas.configuration.builder.SSMConfigurationServiceBuilder;
import com.draralio.atlas.configuration.config.AtlasConfigurationConfig;
import com.draralio.atlas.configuration.config.ConfigurationProviderConfig;
import com.draralio.atlas.configuration.enums.ConfigurationType;
import com.draralio.atlas.configuration.service.ConfigurationService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry for managing configuration providers in Spring applications.
 * <p>
 * Configuration is initialized via {@link #initialize(AtlasConfigurationConfig)} with an
 * AtlasConfigurationConfig object, after which the registered services can be retrieved
 * through {@link #getConfigurationService(String)}.
 * </p>
 *
 * <p><b>Design Principles:</b></p>
 * <ul>
 *   <li>Restart-Safe: Safely clears registry on re-initialization</li>
 *   <li>Thread-Safe: Uses ConcurrentHashMap for lock-free concurrent reads</li>
 * </ul>
 *
 * @see AtlasConfigurationConfig
 * @see ConfigurationProviderConfig
 * @see ConfigurationService
 */
public class AtlasConfigurationInitializer {
    /**
     * Thread-safe registry for storing configuration services, keyed by provider name.
     */
    private static final Map<String, ConfigurationService> serviceRegistry = new ConcurrentHashMap<>();

    /**
     * volatile so the unsynchronized readers (getConfigurationService, hasProvider, isInitialized)
     * see the writes made inside the synchronized initialize and reset.
     */
    private static volatile boolean initialized = false;

    /**
     * Private constructor to prevent instantiation.
     * <p>
     * This is a utility class with only static methods.
     */
    private AtlasConfigurationInitializer() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException(
            "AtlasConfigurationInitializer is a utility class and cannot be instantiated"
        );
    }

    /**
     * Initializes the configuration providers named in the config's providerNames.
     * <p>
     * <b>Initialization Process:</b>
     * </p>
     * <ol>
     *   <li>Resets the configuration registry to allow re-initialization</li>
     *   <li>Finds each named provider in the configuration</li>
     *   <li>Initializes each provider into the registry</li>
     * </ol>
     * <p>
     * Throws immediately on any failure, so application startup fails on misconfiguration.
     * A null config is only logged.
     * </p>
     *
     * @param config the configuration object containing all providers
     * @throws IllegalStateException if no provider names are specified
     * @throws RuntimeException      if a named provider is not found or cannot be initialized
     */
    public static synchronized void initialize(AtlasConfigurationConfig config) {
        // The registry is cleared and the flag is reset before any validation. A failed or
        // null-config call therefore leaves lookups refused until a later call completes.
        resetRegistryIfNeeded();

        if (config == null) {
            System.err.println("      ✗ Configuration is null");
            return;
        }

        List<String> targetProviderNames = config.getProviderNames();
        // Thrown outside the try below, so this exception reaches the caller unwrapped.
        if (targetProviderNames == null || targetProviderNames.isEmpty()) {
            System.err.println("      ✗ No provider names specified");
            throw new IllegalStateException("No configuration providers specified");
        }

        try {
            long startTime = System.currentTimeMillis();
            int successCount = 0;

            for (String targetProviderName : targetProviderNames) {
                // Entries in providers that are not listed in providerNames are never initialized.
                ConfigurationProviderConfig targetProvider = findProvider(config.getProviders(), targetProviderName);

                if (targetProvider == null) {
                    System.err.println("      ✗ Provider '" + targetProviderName + "' not found");
                    throw new IllegalStateException(
                        "Configuration provider not found: '" + targetProviderName + "'"
                    );
                }

                // A name listed twice fails here: its first registration makes
                // validateProviderConfig reject the second.
                initializeProvider(targetProvider);
                successCount++;
            }

            long duration = System.currentTimeMillis() - startTime;
            // Set only after every named provider has been built and registered. A failure partway
            // leaves the earlier entries in the registry while the flag stays false.
            initialized = true;
            System.out.println("      ✓ " + successCount + " provider(s) initialized in " + duration + "ms");

        } catch (Exception e) {
            System.err.println("      ✗ Failed to initialize: " + e.getMessage());
            // Every failure inside the loop, including a missing provider, reaches the caller
            // wrapped in RuntimeException, and the cause's message is repeated.
            throw new RuntimeException("Configuration initialization failed: " + e.getMessage(), e);
        }
    }

    /**
     * Resets the configuration registry if it's not empty.
     */
    private static void resetRegistryIfNeeded() {
        if (!serviceRegistry.isEmpty()) {
            System.err.println(
                "WARNING: Configuration registry is not empty. Clearing " +
                    serviceRegistry.size() + " existing service(s)."
            );
            serviceRegistry.clear();
        }
        // Reset even when the registry was already empty.
        initialized = false;
    }

    /**
     * Finds a provider by name in the given list.
     *
     * @param providers  list of providers to search
     * @param targetName the name to find
     * @return the provider config, or null if not found
     */
    private static ConfigurationProviderConfig findProvider(
            List<ConfigurationProviderConfig> providers,
            String targetName) {

        if (providers == null || providers.isEmpty()) {
            return null;
        }

        // First match wins if two entries share a name. An entry with a null name never matches.
        return providers.stream()
            .filter(p -> targetName.equals(p.getName()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Initializes a single provider and registers it.
     *
     * @param providerConfig the provider configuration
     */
    private static void initializeProvider(ConfigurationProviderConfig providerConfig) {
        String providerName = providerConfig.getName();
        ConfigurationType type = providerConfig.getType();

        System.out.println("      Type: " + type + " (" + providerName + ")");

        // Validation runs before building, so a rejected or duplicate entry never builds a
        // service.
        validateProviderConfig(providerName, type);

        ConfigurationService service = buildConfigurationService(providerConfig, providerName, type);

        registerService(providerName, service);
    }

    /**
     * Validates the provider configuration.
     *
     * @param providerName the provider name
     * @param type         the provider type
     */
    private static void validateProviderConfig(String providerName, ConfigurationType type) {
        // Whitespace-only names are rejected, but accepted names are stored without trimming.
        if (providerName == null || providerName.trim().isEmpty()) {
            throw new IllegalArgumentException("Provider name must not be null or empty");
        }

        if (type == null) {
            throw new IllegalArgumentException(
                "Provider type must be specified for: " + providerName
            );
        }

        // The registry is cleared at the start of initialize, so this only catches duplicates
        // within a single initialize call.
        if (serviceRegistry.containsKey(providerName)) {
            throw new IllegalArgumentException(
                "Duplicate provider name: " + providerName +
                    ". Each provider must have a unique name."
            );
        }
    }

    /**
     * Builds a configuration service based on provider type.
     * Uses exhaustive switch to eliminate default case warnings.
     *
     * @param providerConfig the provider configuration
     * @param providerName   the provider name
     * @param type           the provider type
     * @return built configuration service
     */
    private static ConfigurationService buildConfigurationService(
            ConfigurationProviderConfig providerConfig,
            String providerName,
            ConfigurationType type) {

        // Switch expression over the enum with no default: adding a ConfigurationType constant
        // without a case stops compilation. A null type never gets here because it is rejected
        // during validation.
        return switch (type) {
            case SSM -> buildSSMService(providerConfig, providerName);
            case FILE -> buildFileService(providerConfig, providerName);
            // Choosing this type, or KEY_VAULT, always fails startup through the wrapping in
            // initialize.
            case SECRET_MANAGER -> {
                System.err.println("WARNING: SECRET_MANAGER type is not yet implemented for provider: " + providerName);
                throw new UnsupportedOperationException(
                    "SECRET_MANAGER configuration type is not yet implemented. " +
                        "Supported types: SSM, FILE. " +
                        "Coming soon: SECRET_MANAGER, KEY_VAULT"
                );
            }
            case KEY_VAULT -> {
                System.err.println("WARNING: KEY_VAULT type is not yet implemented for provider: " + providerName);
                throw new UnsupportedOperationException(
                    "KEY_VAULT configuration type is not yet implemented. " +
                        "Supported types: SSM, FILE. " +
                        "Coming soon: SECRET_MANAGER, KEY_VAULT"
                );
            }
        };
    }

    /**
     * Builds an SSM configuration service.
     *
     * @param providerConfig the provider configuration
     * @param providerName   the provider name
     * @return SSM configuration service
     */
    private static ConfigurationService buildSSMService(
            ConfigurationProviderConfig providerConfig,
            String providerName) {

        SSMConfigurationServiceBuilder builder = new SSMConfigurationServiceBuilder();
        // Only the ssm sub-block is passed. Any file block on an SSM provider is ignored.
        return builder.build(providerConfig.getSsm(), providerName);
    }

    /**
     * Builds a file configuration service.
     *
     * @param providerConfig the provider configuration
     * @param providerName   the provider name
     * @return file configuration service
     */
    private static ConfigurationService buildFileService(
            ConfigurationProviderConfig providerConfig,
            String providerName) {

        FileConfigurationServiceBuilder builder = new FileConfigurationServiceBuilder();
        return builder.build(providerConfig.getFile(), providerName);
    }

    /**
     * Registers a configuration service in the registry.
     *
     * @param providerName the provider name
     * @param service      the configuration service
     */
    private static void registerService(String providerName, ConfigurationService service) {
        serviceRegistry.put(providerName, service);
    }

    /**
     * Retrieves a configuration service for the specified provider name.
     *
     * @param providerName the provider name (matches config's provider name)
     * @return the configuration service instance
     * @throws IllegalStateException    if configuration has not been initialized
     * @throws IllegalArgumentException if the provider is not found
     */
    public static ConfigurationService getConfigurationService(String providerName) {
        // Lookups are refused until a full initialize completes, even if some services are already
        // registered.
        if (!initialized) {
            throw new IllegalStateException(
                "Atlas Configuration has not been initialized yet. "
            );
        }

        ConfigurationService service = serviceRegistry.get(providerName);
        if (service == null) {
            throw new IllegalArgumentException(
                "Configuration provider not found: '" + providerName + "'. " +
                    "Available providers: " + serviceRegistry.keySet() + ". " +
                    "Check your application.yml configuration."
            );
        }

        return service;
    }

    /**
     * Checks if the registry is initialized and holds a provider with the given name.
     *
     * @param providerName The provider name to check
     * @return true if provider exists, false otherwise
     */
    public static boolean hasProvider(String providerName) {
        // Returns false both before initialization and for unknown names, and never throws.
        return initialized && serviceRegistry.containsKey(providerName);
    }

    /**
     * Returns the number of initialized providers.
     *
     * @return number of providers
     */
    public static int getProviderCount() {
        // Counts registered entries regardless of the initialized flag, so it can be nonzero after
        // a partly failed initialize.
        return serviceRegistry.size();
    }

    /**
     * Resets the configuration registry.
     * <p>
     * WARNING: This is intended for testing purposes only.
     * </p>
     */
    public static synchronized void reset() {
        System.err.println("WARNING: Resetting Atlas Configuration (for testing)");
        // synchronized with initialize, so a reset cannot interleave with registration.
        serviceRegistry.clear();
        initialized = false;
    }

    /**
     * Checks if the registry has been initialized.
     *
     * @return true if initialized, false otherwise
     */
    public static boolean isInitialized() {
        return initialized;
    }
}
