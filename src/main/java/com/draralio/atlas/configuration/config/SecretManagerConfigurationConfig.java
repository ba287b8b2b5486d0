/*
 * Registers an empty Spring configuration class that has no fields or bean methods.
 */
package com.draralio.atlas.configuration.config;

import lombok.Data;

import org.springframework.context.annotation.Configuration;

@Data
@Configuration
public class SecretManagerConfigurationConfig {
}
