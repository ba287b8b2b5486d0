package com.draralio.atlas.configuration.service;

import com.draralio.atlas.configuration.args.GetParameterArgs;
import com.draralio.atlas.configuration.args.GetParametersByPathArgs;
import com.draralio.atlas.configuration.response.Parameter;

import java.util.Map;
import java.util.Optional;

/**
 * Interface defining the contract for configuration retrieval services.
 * Implementations of this interface provide access to configuration values from
 * various sources such as AWS SSM, AWS Secrets Manager, or file-based storage.
 *
 * This abstraction enables the application to retrieve configurations without
 * being coupled to a specific configuration source.
 */
public interface ConfigurationService {

    /**
     * Retrieves a single parameter by its name.
     *
     * @param args arguments containing the parameter name and decryption settings
     * @return Optional containing the Parameter if found, or empty if not found
     * @throws IllegalArgumentException if args is null or name is null/empty
     */
    Optional<Parameter> getParameter(GetParameterArgs args);

    /**
     * Retrieves multiple parameters by their hierarchical path.
     * Supports pagination and recursive traversal of nested paths.
     *
     * @param args arguments containing the path, recursive flag, and decryption settings
     * @return Map of parameter names to their values (without the path prefix)
     * @throws IllegalArgumentException if args or its path is missing
     */
    Map<String, String> getParametersByPath(GetParametersByPathArgs args);

    /**
     * Checks if a parameter exists.
     *
     * @param name the fully qualified parameter name
     * @return true if the parameter exists, false otherwise
     * @throws IllegalArgumentException if name is null or empty
     */
    boolean parameterExists(String name);

    /**
     * Returns the name/identifier of this configuration provider.
     *
     * @return provider name
     */
    String getProviderName();

    /**
     * Returns the path prefix used by this configuration provider.
     * The prefix identifies the root path in the configuration source.
     *
     * @return the path prefix for this provider
     */
    String getPathPrefix();

}
