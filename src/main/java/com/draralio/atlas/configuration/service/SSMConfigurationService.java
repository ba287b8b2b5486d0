package com.draralio.atlas.configuration.service;

import com.draralio.atlas.configuration.args.GetParameterArgs;
import com.draralio.atlas.configuration.args.GetParametersByPathArgs;
import com.draralio.atlas.configuration.enums.ParameterType;
import com.draralio.atlas.configuration.response.Parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.GetParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterResponse;
import software.amazon.awssdk.services.ssm.model.GetParametersByPathRequest;
import software.amazon.awssdk.services.ssm.model.GetParametersByPathResponse;
import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;

/**
 * AWS Systems Manager Parameter Store implementation of ConfigurationService.
 * Retrieves configuration from SSM using the AWS SDK with pagination support.
 *
 * Supports both single parameter retrieval and bulk retrieval by path with
 * optional recursive traversal.
 *
 * This implementation transparently handles pagination to retrieve all parameters.
 *
 * Additionally, this service transparently converts SSM placeholder values (e.g., "__EMPTY__")
 * back to their original empty string representation. This is necessary because AWS SSM
 * Parameter Store requires non-empty values, so empty strings are stored as a placeholder.
 */
@AllArgsConstructor
public class SSMConfigurationService implements ConfigurationService {

    /**
     * Only an exact, case-sensitive match is converted. "__EMPTY__ " or "__empty__" come back
     * unchanged.
     */
    private static final String EMPTY_VALUE_PLACEHOLDER = "__EMPTY__";

    private final SsmClient ssmClient;
    private final String providerName;
    private final String pathPrefix;

    /**
     * Retrieves a single parameter from AWS SSM Parameter Store.
     * Automatically converts SSM placeholder values ("__EMPTY__") back to empty strings.
     *
     * @param args arguments containing the parameter name and decryption settings
     * @return Optional containing the Parameter if found, or empty if not found or retrieval fails
     */
    @Override
    public Optional<Parameter> getParameter(GetParameterArgs args) {
        // Validation runs outside the try, so IllegalArgumentException reaches the caller instead
        // of becoming an empty result.
        validateGetParameterArgs(args);

        try {
            GetParameterRequest request = buildGetParameterRequest(args);
            GetParameterResponse response = ssmClient.getParameter(request);
            Parameter parameter = convertToParameter(response.parameter());
            return Optional.of(parameter);
        } catch (ParameterNotFoundException e) {
            return Optional.empty();
        } catch (Exception e) {
            System.err.println("ERROR: Failed to retrieve parameter: " + args.getName() + " - " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Validates the getParameter arguments.
     *
     * @param args arguments to validate
     * @throws IllegalArgumentException if args is null or name is null/empty
     */
    private void validateGetParameterArgs(GetParameterArgs args) {
        if (args == null || args.getName() == null || args.getName().isEmpty()) {
            throw new IllegalArgumentException("GetParameterArgs and name must not be null or empty");
        }
    }

    /**
     * Builds a GetParameterRequest from the provided arguments.
     *
     * @param args parameter retrieval arguments
     * @return GetParameterRequest for AWS SDK
     */
    private GetParameterRequest buildGetParameterRequest(GetParameterArgs args) {
        // With decryption off, SecureString parameters come back as their encrypted stored value.
        return GetParameterRequest.builder()
                .name(args.getName())
                .withDecryption(args.isDecrypt())
                .build();
    }

    /**
     * Converts an SSM Parameter to a draralio Parameter.
     * Converts SSM placeholder "__EMPTY__" back to empty string.
     *
     * @param ssmParam the SSM parameter
     * @return the draralio Parameter
     */
    private Parameter convertToParameter(software.amazon.awssdk.services.ssm.model.Parameter ssmParam) {
        String value = convertPlaceholderToEmpty(ssmParam.value());

        // Unlike the file service, timestamp and version are the ones SSM reports for this
        // parameter.
        return Parameter.builder()
                .name(ssmParam.name())
                .value(value)
                .type(mapParameterType(ssmParam.type()))
                .lastModifiedDate(ssmParam.lastModifiedDate())
                .version(ssmParam.version())
                .build();
    }

    /**
     * Retrieves multiple parameters by path.
     * Automatically handles pagination to retrieve all parameters.
     * Strips the path prefix from parameter names in the result.
     * Converts SSM placeholder values ("__EMPTY__") back to empty strings.
     *
     * @param args arguments containing the path, recursive flag, and decryption settings
     * @return Map of parameter keys (without path prefix) to their values
     */
    @Override
    public Map<String, String> getParametersByPath(GetParametersByPathArgs args) {
        validateGetParametersByPathArgs(args);

        try {
            // All pages are accumulated in memory first. A failure on any page discards what was
            // already fetched, and pageCount is not passed on.
            PaginationResult result = fetchAllParametersWithPagination(args);
            return result.parameters;
        } catch (Exception e) {
            System.err.println("      ✗ Failed to load parameters: " + e.getMessage());
            // Unlike getParameter, by-path failures propagate as a RuntimeException wrapping the
            // cause.
            throw new RuntimeException("Failed to load configurations from SSM: " + e.getMessage(), e);
        }
    }

    /**
     * Validates the getParametersByPath arguments.
     *
     * @param args arguments to validate
     * @throws IllegalArgumentException if args is null or path is null/empty
     */
    private void validateGetParametersByPathArgs(GetParametersByPathArgs args) {
        // An empty path is rejected here, whereas the file service treats "" as the root.
        if (args == null || args.getPath() == null || args.getPath().isEmpty()) {
            throw new IllegalArgumentException("GetParametersByPathArgs and path must not be null or empty");
        }
    }

    /**
     * Fetches all parameters with pagination support.
     * Repeatedly calls the API with next tokens until no more pages remain.
     *
     * @param args arguments containing the path and settings
     * @return result containing all parameters and page count
     */
    private PaginationResult fetchAllParametersWithPagination(GetParametersByPathArgs args) {
        Map<String, String> parameters = new HashMap<>();
        String nextToken = null;
        int pageCount = 0;

        // do-while because the first request has no token. The loop continues while SSM returns a
        // token, even after a page with no parameters.
        do {
            pageCount++;
            GetParametersByPathRequest request = buildGetParametersByPathRequest(args, nextToken);

            GetParametersByPathResponse response = ssmClient.getParametersByPath(request);
            processParametersFromResponse(response, args.getPath(), parameters);

            nextToken = response.nextToken();

        } while (nextToken != null);

        return new PaginationResult(parameters, pageCount);
    }

    /**
     * Builds a GetParametersByPathRequest with optional next token for pagination.
     *
     * @param args      parameter retrieval arguments
     * @param nextToken pagination token (null for first request)
     * @return GetParametersByPathRequest for AWS SDK
     */
    private GetParametersByPathRequest buildGetParametersByPathRequest(
            GetParametersByPathArgs args,
            String nextToken
    ) {
        GetParametersByPathRequest.Builder builder = GetParametersByPathRequest.builder()
                .path(args.getPath())
                .recursive(args.isRecursive())
                .withDecryption(args.isDecrypt());

        if (nextToken != null) {
            builder.nextToken(nextToken);
        }

        return builder.build();
    }

    /**
     * Processes parameters from an SSM response and adds them to the result map.
     * Strips the path prefix to get relative keys and converts placeholder values back to empty.
     *
     * @param response   the SSM API response
     * @param pathPrefix the path prefix to strip from parameter names
     * @param parameters the map to populate with parameters
     */
    private void processParametersFromResponse(
            GetParametersByPathResponse response,
            String pathPrefix,
            Map<String, String> parameters
    ) {
        // With recursive on, stripped keys keep inner slashes, e.g. "db/url". Later pages
        // overwrite earlier ones if two names strip to the same key.
        for (software.amazon.awssdk.services.ssm.model.Parameter param : response.parameters()) {
            String key = stripPathPrefix(param.name(), pathPrefix);
            String value = convertPlaceholderToEmpty(param.value());

            parameters.put(key, value);
        }
    }

    /**
     * Converts SSM placeholder value to empty string if needed.
     * <p>
     * AWS SSM does not allow empty parameter values, so empty strings are stored
     * as a placeholder value "__EMPTY__". This method detects the placeholder
     * and converts it back to an empty string.
     *
     * @param value the value from SSM
     * @return empty string if the value is the placeholder, otherwise the original value
     */
    private String convertPlaceholderToEmpty(String value) {
        if (EMPTY_VALUE_PLACEHOLDER.equals(value)) {
            return "";
        }
        return value;
    }

    /**
     * Checks if a parameter exists in SSM Parameter Store.
     *
     * @param name the fully qualified parameter name
     * @return true if the parameter exists, false otherwise
     */
    @Override
    public boolean parameterExists(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Parameter name must not be null or empty");
        }

        // Decryption is off because only presence matters. Any retrieval failure counts as absent,
        // since getParameter returns empty for it.
        return getParameter(GetParameterArgs.builder().name(name).decrypt(false).build()).isPresent();
    }

    /**
     * Returns the name of this configuration provider.
     *
     * @return provider name
     */
    @Override
    public String getProviderName() {
        return providerName;
    }

    /**
     * Returns the path prefix used by this provider.
     *
     * @return the path prefix for SSM parameter retrieval
     */
    @Override
    public String getPathPrefix() {
        return pathPrefix;
    }

    /**
     * Strips the path prefix from a full parameter name.
     * <p>
     * If the parameter name does not start with the expected path prefix, a warning
     * is logged and the name is returned unchanged.
     * <p>
     * Examples:
     * <pre>
     * {@code
     * name "com/draralio/on-premise1/qa/database.url", prefix "com/draralio/on-premise1/qa"
     * Returns: "database.url"
     *
     * name "com/other/path/key", prefix "com/draralio/on-premise1/qa"
     * Returns: "com/other/path/key" (unchanged, but logged as warning)
     * }
     * </pre>
     *
     * @param fullName   the full parameter name from SSM
     * @param pathPrefix the path prefix to strip
     * @return the parameter name without the path prefix, or the original name if prefix doesn't match
     */
    private String stripPathPrefix(String fullName, String pathPrefix) {
        if (fullName == null || pathPrefix == null) {
            return fullName;
        }

        // A prefix "/a/qa" becomes "/a/qa/", so "/a/qa/db.url" gives "db.url". The added slash
        // keeps "/a/qa2/x" from matching.
        String normalizedPrefix = pathPrefix.endsWith("/") ? pathPrefix : pathPrefix + "/";

        if (fullName.startsWith(normalizedPrefix)) {
            return fullName.substring(normalizedPrefix.length());
        }

        if (fullName.startsWith(pathPrefix)) {
            if (fullName.length() > pathPrefix.length()) {
                String remaining = fullName.substring(pathPrefix.length());
                if (remaining.startsWith("/")) {
                    return remaining.substring(1);
                }
            }
        }

        // Reached for names outside the prefix, or equal to it. The full name then becomes the map
        // key.
        System.err.println("WARNING: Parameter name '" + fullName + "' does not start with expected prefix '"
                + pathPrefix + "'. Returning as-is.");
        return fullName;
    }

    /**
     * Maps AWS SSM ParameterType to draralio ParameterType.
     * <p>
     * SSM Parameter Types:
     * - String -> ParameterType.STRING
     * - SecureString -> ParameterType.SECURE_STRING
     * - StringList -> ParameterType.STRING_LIST
     *
     * @param ssmType the SSM parameter type
     * @return the corresponding draralio ParameterType
     */
    private ParameterType mapParameterType(software.amazon.awssdk.services.ssm.model.ParameterType ssmType) {
        if (ssmType == null) {
            // A missing type is treated as a plain string.
            return ParameterType.STRING; // Default to STRING if null
        }

        return switch (ssmType) {
            case STRING -> ParameterType.STRING;
            case SECURE_STRING -> ParameterType.SECURE_STRING;
            case STRING_LIST -> ParameterType.STRING_LIST;
            // Covers type values the SDK does not model, e.g. UNKNOWN_TO_SDK_VERSION, so an
            // unfamiliar type never fails the lookup.
            default -> {
                System.err.println("WARNING: Unknown SSM parameter type: " + ssmType + ". Defaulting to STRING.");
                yield ParameterType.STRING;
            }
        };
    }

    /**
     * Result of paginated parameter fetching.
     * Contains accumulated parameters and the number of pages fetched.
     */
    private record PaginationResult(Map<String, String> parameters, int pageCount) {
    }
}
