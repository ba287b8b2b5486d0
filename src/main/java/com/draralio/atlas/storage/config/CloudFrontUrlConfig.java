package com.draralio.atlas.storage.config;

import com.draralio.atlas.storage.enums.SigningMethod;

import lombok.Data;
import lombok.ToString;

import org.springframework.stereotype.Component;

@Component
@Data
public class CloudFrontUrlConfig {
    // CloudFront domain (e.g., "https://d123.cloudfront.net")
    private String domain;

    // CloudFront Key Group ID
    private String keyGroupId;

    // Private key content
    @ToString.Exclude
    private String privateKey;

    // Enable/disable CloudFront signing
    private boolean enabled = false;

    // Default expiration time in seconds (1 hour)
    private long defaultExpirationSeconds = 3600;

    // Signing method
    private SigningMethod signingMethod = SigningMethod.KEY_GROUP;

    // Prefix for asset proxy endpoint
    private String assetProxyPrefix;

    /**
     * Blank or whitespace-only keys give null; a non-blank key is returned untrimmed.
     */
    public String getPrivateKeyContent() throws Exception {
        if (privateKey != null && !privateKey.trim().isEmpty()) {
            return privateKey;
        }

        return null;
    }

    /**
     * Whitespace-only key group IDs or keys count as absent.
     */
    public boolean isKeyGroupConfigured() {
        return signingMethod == SigningMethod.KEY_GROUP &&
                keyGroupId != null && !keyGroupId.trim().isEmpty() &&
                hasPrivateKey();
    }

    /**
     * Key-group signing is the only method that counts as configured.
     */
    public boolean isSigningConfigured() {
        return isKeyGroupConfigured();
    }

    private boolean hasPrivateKey() {
        return (privateKey != null && !privateKey.trim().isEmpty());
    }
}
