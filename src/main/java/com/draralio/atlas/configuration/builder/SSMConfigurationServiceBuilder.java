package com.draralio.atlas.configuration.builder;

import com.draralio.atlas.configuration.config.SSMConfigurationConfig;
import com.draralio.atlas.configuration.service.SSMConfigurationService;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.SsmClientBuilder;

/**
 * Builder for creating and configuring SSMConfigurationService instances
 *
 * This builder handles the complete initialization flow for AWS SSM Parameter Store:
 * 1. Validates input configuration and parameters
 * 2. Creates and configures the AWS SSM client
 * 3. Builds and validates the path prefix
 * 4. Creates and returns a fully initialized service
 *
 * All fail-fast validation ensures errors are caught during initialization rather than at runtime.
 */
public class SSMConfigurationServiceBuilder {

    /**
     * Builds and returns an SSM-based configuration service
     *
     * Creates an AWS SSM client with the specified configuration, validates all settings,
     * and returns a ready-to-use SSMConfigurationService instance.
     */
    public SSMConfigurationService build(SSMConfigurationConfig config, String providerName) {
        // Validation runs before createSsmClient because Region.of and the credentials branch rely
        // on the checked fields.
        validateInputs(config, providerName);
        validateConfig(config);
        SsmClient ssmClient = createSsmClient(config);
        String pathPrefix = buildPathPrefix(config);

        System.out.println("      Path: " + pathPrefix);

        return new SSMConfigurationService(ssmClient, providerName, pathPrefix);
    }

    /**
     * Validates that required input parameters are not null or empty
     *
     * Ensures all mandatory inputs are provided before proceeding with initialization.
     * This fail-fast validation catches configuration errors early.
     */
    private void validateInputs(SSMConfigurationConfig config, String providerName) {
        if (config == null) {
            throw new IllegalArgumentException("SSMConfigurationConfig must not be null");
        }
        if (providerName == null || providerName.isEmpty()) {
            throw new IllegalArgumentException("Provider name must not be null or empty");
        }
    }

    /**
     * Validates the SSM configuration
     *
     * Checks for required fields and valid combinations of settings.
     * Provides clear error messages to help users fix configuration issues.
     */
    private void validateConfig(SSMConfigurationConfig config) {
        validateRegion(config);
        validateCredentials(config);
    }

    /**
     * Validates that region is specified
     */
    private void validateRegion(SSMConfigurationConfig config) {
        if (config.getRegion() == null || config.getRegion().isEmpty()) {
            throw new IllegalArgumentException("SSM region must be specified");
        }
    }

    /**
     * Validates credentials configuration
     */
    private void validateCredentials(SSMConfigurationConfig config) {
        // Only an access key without a secret is rejected; a secret without an access key passes
        // and is then ignored in favour of the default provider chain.
        String accessKey = config.getAccessKey();
        String secretKey = config.getSecretKey();

        if (accessKey != null && !accessKey.isEmpty() && (secretKey == null || secretKey.isEmpty())) {
            throw new IllegalArgumentException(
                "If accessKey is provided, secretKey must also be provided"
            );
        }
    }

    /**
     * Creates and configures an AWS SSM client based on the configuration
     *
     * Sets up the client with appropriate region, credentials, and endpoint settings.
     * Supports both explicit credentials (for development) and IAM roles (for production).
     * Also supports custom endpoints for LocalStack testing.
     */
    private SsmClient createSsmClient(SSMConfigurationConfig config) {
        SsmClientBuilder builder = SsmClient
            .builder()
            .region(Region.of(config.getRegion()));

        AwsCredentialsProvider credentialsProvider = createCredentialsProvider(config);
        builder.credentialsProvider(credentialsProvider);

        configureEndpoint(builder, config);

        return builder.build();
    }

    /**
     * Creates the appropriate AWS credentials provider
     *
     * Uses explicit credentials if provided (development mode),
     * otherwise falls back to AWS default credentials chain (production mode).
     */
    private AwsCredentialsProvider createCredentialsProvider(SSMConfigurationConfig config) {
        String accessKey = config.getAccessKey();
        String secretKey = config.getSecretKey();

        // Only accessKey selects static credentials; validateCredentials has ensured secretKey is
        // non-empty in this branch.
        if (accessKey != null && !accessKey.isEmpty()) {
            System.out.println("      Credentials: Explicit (accessKey)");
            System.out.println("      ⚠ WARNING: Using explicit credentials. For production, use IAM roles!");

            return StaticCredentialsProvider.create(
                AwsBasicCredentials.create(accessKey, secretKey)
            );
        } else {
            System.out.println("      Credentials: Default provider chain");
            // Resolves credentials from the standard AWS chain, such as environment variables,
            // system properties, profile files and instance or container roles.
            return DefaultCredentialsProvider.create();
        }
    }

    /**
     * Configures the custom endpoint if provided
     *
     * Allows overriding the default AWS endpoint for testing with LocalStack.
     * LocalStack is a cloud service emulator that allows local development and testing.
     */
    private void configureEndpoint(SsmClientBuilder builder, SSMConfigurationConfig config) {
        String endpoint = config.getEndpoint();
        if (endpoint != null && !endpoint.isEmpty()) {
            String endpointType = isLocalEndpoint(endpoint) ? "LocalStack" : "Custom";
            System.out.println("      Endpoint: " + endpointType + " (" + endpoint + ")");
            // URI.create throws IllegalArgumentException for a malformed endpoint, which fails the
            // build.
            builder.endpointOverride(URI.create(endpoint));
        }
    }

    /**
     * Determines if an endpoint is a local endpoint (LocalStack or similar)
     */
    private boolean isLocalEndpoint(String endpoint) {
        return endpoint.contains("localhost") || endpoint.contains("127.0.0.1");
    }

    /**
     * Builds the path prefix for SSM parameter paths
     *
     * Constructs a hierarchical path from the configured prefix, application, and profile.
     * Ensures proper path format with leading slash and proper separators.
     *
     * Path structure: /prefix/application/profile
     */
    private String buildPathPrefix(SSMConfigurationConfig config) {
        // Example: prefix " /config/ ", application "app" and profile "prod" give
        // "/config/app/prod". If all three are blank, the result is "".
        StringBuilder path = new StringBuilder();

        appendPathComponent(path, config.getPathPrefix());
        appendPathComponent(path, config.getApplication());
        appendPathComponent(path, config.getProfile());

        String result = path.toString();
        validatePathPrefix(result);

        return result;
    }

    /**
     * Appends a path component to the path builder
     *
     * Handles empty values and ensures correct path formatting.
     * Automatically adds leading slash and ensures single slashes between components.
     */
    private void appendPathComponent(StringBuilder path, String component) {
        if (component != null && !component.isEmpty()) {
            // Whitespace is trimmed before slash handling, so " /x/ " reduces to "x".
            String normalized = component.trim();

            // Remove leading/trailing slashes from component
            if (normalized.startsWith("/")) {
                // Only one slash is removed from each end, and slashes inside the component are
                // kept, so "a/b" adds two levels.
                normalized = normalized.substring(1);
            }
            if (normalized.endsWith("/")) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }

            // A component that was just "/" becomes empty here and is skipped.
            if (normalized.isEmpty()) {
                return;
            }

            // Add separator if needed
            if (path.isEmpty()) {
                // Every non-empty result therefore starts with a single "/" and never ends with
                // one.
                path.append("/");
            } else if (path.charAt(path.length() - 1) != '/') {
                path.append("/");
            }

            path.append(normalized);
        }
    }

    /**
     * Validates the final path prefix for correctness
     *
     * Note: Empty path prefix will load ALL parameters.
     * We allow empty path but warn the user.
     */
    private void validatePathPrefix(String pathPrefix) {
        // Only warns; the empty prefix is still passed to the service.
        if (pathPrefix.isEmpty() || pathPrefix.equals("/")) {
            System.err.println("WARNING: Path prefix is empty or just '/'. This will load ALL parameters from SSM. Is this intentional?");
        }
    }
}
