package com.draralio.atlas.configuration.config;

import com.draralio.atlas.configuration.enums.ConfigurationType;

import lombok.Data;

import org.springframework.context.annotation.Configuration;

/**
 * One entry of atlas.configuration.providers. Only the section that matches the type is read.
 */
@Data
@Configuration
public class ConfigurationProviderConfig {

    private String name;

    private ConfigurationType type;

    private SSMConfigurationConfig ssm;

    private FileConfigurationConfig file;
}
