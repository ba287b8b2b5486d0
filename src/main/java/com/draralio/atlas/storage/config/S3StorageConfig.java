package com.draralio.atlas.storage.config;

import lombok.Data;
import lombok.ToString;

import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class S3StorageConfig {
    private String bucketName;
    private String pathPrefix;
    private String region;
    private String endpoint;
    private boolean pathStyleAccessEnabled;
    /**
     * When set, credentials come from assuming this role.
     */
    private String roleArn;
    private String roleSessionName;
    private Integer durationInSeconds;
    private String accessKey;
    @ToString.Exclude
    private String secretKey;
    private CloudFrontUrlConfig cloudFront;
}
