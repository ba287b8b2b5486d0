package com.draralio.atlas.configuration.config;

import lombok.Data;
import lombok.ToString;

import org.springframework.context.annotation.Configuration;

/**
 * Settings of an SSM provider. Parameters are read under /pathPrefix/application/profile.
 * Without accessKey the default AWS credentials chain applies; endpoint overrides the AWS one.
 */
@Data
@Configuration
public class SSMConfigurationConfig {

    private String region;

    private String accessKey;

    @ToString.Exclude
    private String secretKey;

    private String endpoint;

    private String pathPrefix;

    private String application;

    private String profile;
}
