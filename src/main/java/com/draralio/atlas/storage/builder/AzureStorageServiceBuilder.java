/*
 * Entry point that StorageServiceBuilder calls for AZURE providers, passing in that provider's
 * Azure configuration entry.
 */
package com.draralio.atlas.storage.builder;

import com.draralio.atlas.storage.config.AzureStorageConfig;
import com.draralio.atlas.storage.service.AzureStorageService;

public class AzureStorageServiceBuilder {
    protected AzureStorageService build(AzureStorageConfig config) {
        throw new UnsupportedOperationException("Azure Storage Service Builder is not implemented yet.");
    }
}
