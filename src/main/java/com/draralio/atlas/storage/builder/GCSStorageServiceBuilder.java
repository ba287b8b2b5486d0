/*
 * Turns a GCSStorageConfig into a GCSStorageService. The config's credentials and project id
 * configure a Google Cloud Storage client. That client goes to the service together with the
 * bucket name, path prefix and asset proxy settings.
 */
package com.draralio.atlas.storage.builder;

import com.google.auth.Credentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.draralio.atlas.asset_proxy.config.AssetProxyConfiguration;
import com.draralio.atlas.storage.config.GCSStorageConfig;
import com.draralio.atlas.storage.service.GCSStorageService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSStorageServiceBuilder {
    private static final Logger log = LogManager.getLogger(GCSStorageServiceBuilder.class);

    protected GCSStorageService build(GCSStorageConfig config, AssetProxyConfiguration assetProxyConfiguration){
        log.debug("Building GCS storage service {}",config);
        Credentials credentials = config.getCredentials();
        // Each build call creates its own Storage client, so every GCS provider entry gets a
        // separate client bound to its project.
        Storage storage = StorageOptions.newBuilder().setCredentials(credentials).setProjectId(config.getProjectId()).build().getService();
        return new GCSStorageService(storage,config.getBucketName(),config.getPathPrefix(),assetProxyConfiguration);
    }
}
