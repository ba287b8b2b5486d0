package com.draralio.atlas.configuration.config;

import lombok.Data;

import org.springframework.context.annotation.Configuration;

/**
 * Settings of a FILE provider. The file read is baseDirectory/application/profile.format, with
 * format one of yml, yaml or properties.
 */
@Data
@Configuration
public class FileConfigurationConfig {

    private String baseDirectory;

    private String application;

    private String profile;

    private String format;
}
