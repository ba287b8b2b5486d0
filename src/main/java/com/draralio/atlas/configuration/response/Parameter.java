package com.draralio.atlas.configuration.response;

import com.draralio.atlas.configuration.enums.ParameterType;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

/**
 * One configuration value as a provider reports it.
 */
@Data
@Builder
public class Parameter {

    private String name;

    private String value;

    private ParameterType type;

    private Instant lastModifiedDate;

    private Long version;
}
