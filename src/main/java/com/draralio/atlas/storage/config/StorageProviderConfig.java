package com.draralio.atlas.storage.config;

import com.draralio.atlas.storage.enums.StorageType;

import lombok.Data;

import org.springframework.context.annotation.Configuration;

/**
 * One entry of atlas.storage.providers. Only the section that matches the type is read.
 */
@Configuration
@Data
public class StorageProviderConfig {
    private String name;
    private StorageType type;
    private S3StorageConfig s3;
    private GCSStorageConfig gcs;
    private FileStorageConfig file;
    private AzureStorageConfig azure;
}
