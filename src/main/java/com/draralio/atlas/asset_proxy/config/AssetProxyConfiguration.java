/*
 * Binds settings under the atlas.asset-proxy prefix into a Spring bean whose Lombok-generated
 * accessors expose four string fields.
 */
package com.draralio.atlas.asset_proxy.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "atlas.asset-proxy")
@Data
public class AssetProxyConfiguration {
    private String host;
    /**
     * Spring relaxed binding fills this from the key storage-prefix.
     */
    private String storagePrefix;
    private String staticStoragePrefix;
    private String cloudfrontStoragePrefix;
}
