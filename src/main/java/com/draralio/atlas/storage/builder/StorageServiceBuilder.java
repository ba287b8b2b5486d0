/*
 * Spring bean that, once constructed, reads every provider entry under atlas.storage and builds a
 * service with the matching per-type builder. It registers each service under its provider name in
 * a static map. Callers look services up through the static getStorageService. That lookup returns
 * null for unknown names or before init has run.
 */
package com.draralio.atlas.storage.builder;

import com.draralio.atlas.asset_proxy.config.AssetProxyConfiguration;
import com.draralio.atlas.storage.config.AtlasStorageConfig;
import com.draralio.atlas.storage.config.StorageProviderConfig;
import com.draralio.atlas.storage.service.StorageService;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StorageServiceBuilder {
    private static final Logger log = LogManager.getLogger(StorageServiceBuilder.class);

    private final AtlasStorageConfig atlasStorageConfig;
    private final AssetProxyConfiguration assetProxyConfiguration;
    /**
     * Static, so lookups need no bean instance. The plain HashMap is filled during init and only
     * read afterwards. A repeated provider name overwrites the earlier service.
     */
    private final static Map<String, StorageService> storageServiceMap = new HashMap<>();

    @PostConstruct
    public void init() {
        log.info("Initializing Storage Services");
        List<StorageProviderConfig> providers = atlasStorageConfig.getProviders();
        if(providers != null && !providers.isEmpty()) {
            log.debug("Found {} storage providers", providers.size());
            providers.forEach(this::createStorageService);
        } else {
            log.debug("No storage providers found in configuration.");
        }
    }

    private void createStorageService(StorageProviderConfig provider) {
        log.debug("Creating Storage Service for provider: {}", provider.getName());
        // A null provider type throws NullPointerException at the switch. An exception from any
        // builder propagates out of init and fails bean creation.
        StorageService storageService =  switch (provider.getType()) {
            case S3 -> new S3StorageServiceBuilder().build(provider.getS3(),assetProxyConfiguration);
            case GCS -> new GCSStorageServiceBuilder().build(provider.getGcs(),assetProxyConfiguration);
            case FILE -> new FileStorageServiceBuilder().build(provider.getFile());
            case AZURE -> new AzureStorageServiceBuilder().build(provider.getAzure());
        };
        storageServiceMap.put(provider.getName(), storageService);
        log.info("Storage Service for provider '{}' has been successfully created and registered.", provider.getName());
    }

    public static StorageService getStorageService(String identifier) {
        return storageServiceMap.get(identifier);
    }
}
