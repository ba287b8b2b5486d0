package com.draralio.atlas.configuration.config;

import java.util.Arrays;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from properties under "atlas.configuration". providerName may list several providers
 * separated by commas, e.g. "a, ,b" gives ["a", "b"].
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "atlas.configuration")
public class AtlasConfigurationConfig {

    private Boolean enabled = true;

    private String providerName = "draralio-config";

    private Boolean failFast = true;

    private List<ConfigurationProviderConfig> providers;

    /**
     * Parses the comma-separated provider-name string into a list of individual provider names.
     * Trims whitespace from each entry and filters out empty values.
     * Returns a default list containing "draralio-config" if the provider name is null or blank.
     *
     * @return List of provider names
     */
    public List<String> getProviderNames() {
        if (providerName == null || providerName.trim().isEmpty()) {
            return List.of("draralio-config");
        }

        // A value made only of commas, e.g. ",,", passes the blank check and gives an empty list
        // rather than the default.
        return Arrays.stream(providerName.split(","))
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .toList();
    }
}
