package com.draralio.atlas.configuration.args;

import lombok.Builder;
import lombok.Data;

/**
 * Input wrapper for getParametersByPath method arguments
 *
 * This class wraps method arguments for better extensibility and determines default values internally.
 * Using a wrapper class allows adding new fields in the future without breaking method signatures.
 *
 * **Usage Examples:**
 *
 * ```java
 * // Simple usage with builder
 * GetParametersByPathArgs args = GetParametersByPathArgs.builder()
 *     .path("/my-app/prod/")
 *     .build();
 *
 * // Recursive lookup
 * GetParametersByPathArgs recursiveArgs = GetParametersByPathArgs.builder()
 *     .path("/my-app/")
 *     .recursive(true)
 *     .build();
 *
 * // Direct children only
 * GetParametersByPathArgs directOnlyArgs = GetParametersByPathArgs.builder()
 *     .path("/my-app/prod/")
 *     .recursive(false)
 *     .build();
 * ```
 *
 */
@Data
@Builder
public class GetParametersByPathArgs {

    /**
     * The path prefix to fetch parameters from
     *
     * Full path to fetch parameters from.
     * For example: /my-app/prod/ or /draralio/config/
     */
    private String path;

    /**
     * Whether to recursively fetch parameters from subpaths
     *
     * When true: Fetches all nested parameters at any depth under the specified path
     * When false: Fetches only direct child parameters
     *
     * Default: true (fetch all nested parameters)
     */
    @Builder.Default
    private boolean recursive = true;

    /**
     * Whether to decrypt SecureString parameters
     *
     * Default: true (SecureString parameters in SSM are encrypted and should be decrypted)
     */
    @Builder.Default
    private boolean decrypt = true;
}
