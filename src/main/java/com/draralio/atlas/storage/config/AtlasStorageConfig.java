/*
 * Binds the storage provider entries under the atlas.storage prefix; the list stays null when none
 * are configured.
 */
package com.draralio.atlas.storage.config;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "atlas.storage")
@Data
public class AtlasStorageConfig {
    private List<StorageProviderConfig> providers;
}
