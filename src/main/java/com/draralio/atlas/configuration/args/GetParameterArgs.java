package com.draralio.atlas.configuration.args;

import lombok.Builder;
import lombok.Data;

/**
 * Input wrapper for getParameter method arguments
 *
 * This class wraps method arguments for better extensibility and determines default values internally.
 * Using a wrapper class allows adding new fields in the future without breaking method signatures.
 *
 * <p>Notes:
 * <ul>
 *   <li>Provides a default for the decrypt flag</li>
 *   <li>Use builder for clean, readable code</li>
 * </ul>
 *
 */
@Data
@Builder
public class GetParameterArgs {

    /**
     * The parameter name (full path for SSM, key for File/Database)
     */
    private String name;

    /**
     * Whether to decrypt the parameter value if it's encrypted
     * Default: true (SecureString parameters in SSM should be decrypted)
     */
    @Builder.Default
    private boolean decrypt = true;
}
