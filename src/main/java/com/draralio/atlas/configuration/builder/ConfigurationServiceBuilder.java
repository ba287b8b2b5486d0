package com.draralio.atlas.configuration.builder;

import com.draralio.atlas.configuration.service.ConfigurationService;
import com.draralio.atlas.configuration.spring.AtlasConfigurationInitializer;

/**
 * ConfigurationServiceBuilder retrieves pre-initialized ConfigurationService instances by provider name.
 *
 */
public class ConfigurationServiceBuilder {

    /**
     * Private constructor to prevent instantiation
     * This builder is a utility class and should only be used via its static methods
     *
     * @throws UnsupportedOperationException Always thrown to prevent instantiation
     */
    private ConfigurationServiceBuilder() {
        // Throwing here also stops instantiation through reflection, which the private modifier
        // alone does not prevent.
        throw new UnsupportedOperationException(
            "ConfigurationServiceBuilder is a utility class and cannot be instantiated"
        );
    }

    /**
     * Gets a pre-initialized ConfigurationService for the specified provider
     *
     * This method returns a ConfigurationService that has already been initialized.
     */
    public static ConfigurationService getConfigurationService(String providerName) {
        // Whitespace-only names are rejected here with an exception, whereas hasProvider answers
        // false for the same input.
        if (providerName == null || providerName.trim().isEmpty()) {
            throw new IllegalArgumentException(
                "Provider name must not be null or empty. " +
                "Please specify the name of the configuration provider defined in your application.yml"
            );
        }

        // Lookup is delegated to the initializer; this class keeps no state of its own.
        return AtlasConfigurationInitializer.getConfigurationService(providerName);
    }

    /**
     * Check if a specific provider exists
     *
     * @param providerName The name of the provider to check
     * @return true if the provider exists, false otherwise
     */
    public static boolean hasProvider(String providerName) {
        // Blank names never reach the initializer, so this query does not throw for them.
        if (providerName == null || providerName.trim().isEmpty()) {
            return false;
        }
        return AtlasConfigurationInitializer.hasProvider(providerName);
    }

    /**
     * Get the number of initialized providers
     *
     * @return The number of providers that were successfully initialized
     */
    public static int getProviderCount() {
        return AtlasConfigurationInitializer.getProviderCount();
    }
}
