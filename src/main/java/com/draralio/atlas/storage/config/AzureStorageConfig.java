/*
 * Holds the bucket name and path prefix for an Azure provider entry.
 */
package com.draralio.atlas.storage.config;

import lombok.Data;

import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class AzureStorageConfig {
    private String bucketName;
    private String pathPrefix;
}
