/*
 * Holds the bucket name and path prefix handed to FileStorageService.
 */
package com.draralio.atlas.storage.config;

import lombok.Data;

import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class FileStorageConfig {
    private String bucketName;
    private String pathPrefix;
}
