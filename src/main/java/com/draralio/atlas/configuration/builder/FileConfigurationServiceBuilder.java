package com.draralio.atlas.configuration.builder;

import com.draralio.atlas.configuration.config.FileConfigurationConfig;
import com.draralio.atlas.configuration.service.FileConfigurationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

/**
 * Builder for creating and configuring FileConfigurationService instances
 *
 * This builder handles the complete initialization flow for file-based configuration:
 * 1. Validates input configuration and parameters
 * 2. Builds the file path from configuration components
 * 3. Validates file existence and readability
 * 4. Loads and parses the configuration file
 * 5. Creates and returns a initialized FileConfigurationService
 *
 * All fail-fast validation ensures errors are caught during initialization rather than at runtime.
 */
public class FileConfigurationServiceBuilder {

    /**
     * Builds and returns an initialized FileConfigurationService instance
     *
     * @param config       FileConfigurationConfig containing the file configuration settings
     * @param providerName The name of the provider for identification and debugging
     * @return A fully initialized FileConfigurationService ready to use
     */
    public FileConfigurationService build(FileConfigurationConfig config, String providerName) {
        System.out.println("Building File Configuration Service for provider: " + providerName);

        // Inputs are checked first because validateConfig dereferences config without a null check
        // of its own.
        validateInputs(config, providerName);
        // Must run before the path is built and the file loaded, since those steps call
        // toLowerCase on the format and use every component unguarded.
        validateConfig(config);

        Path filePath = buildAndValidateFilePath(config);
        LoadedConfigData loadedData = loadConfigurationsFromFile(filePath, config);
        // With application "billing" and profile "dev" this yields "/billing/dev"; components are
        // used as given, without trimming or slash removal.
        String pathPrefix = buildPathPrefix(config);

        FileConfigurationService service = new FileConfigurationService(
            providerName,
            pathPrefix,
            loadedData.configCache,
            loadedData.lastModified
        );

        System.out.println(
            "File Configuration Service '" + providerName +
                "' built successfully with " + loadedData.configCache.size() + " properties"
        );
        return service;
    }

    /**
     * Validates that required input parameters are not null or empty
     *
     * Ensures all mandatory inputs are provided before proceeding with initialization.
     * This fail-fast validation catches configuration errors early.
     */
    private void validateInputs(FileConfigurationConfig config, String providerName) {
        if (config == null) {
            throw new IllegalArgumentException("FileConfigurationConfig must not be null");
        }
        if (providerName == null || providerName.isEmpty()) {
            throw new IllegalArgumentException("Provider name must not be null or empty");
        }
    }

    /**
     * Builds the file path from configuration and validates it
     *
     * The file path is constructed from the configuration components:
     * baseDirectory/application/profile.format
     */
    private Path buildAndValidateFilePath(FileConfigurationConfig config) {
        Path filePath = FileConfigurationService.buildFilePath(
            config.getBaseDirectory(),
            config.getApplication(),
            config.getProfile(),
            config.getFormat()
        );

        System.out.println("Configuration file path: " + filePath);

        // Fail fast: ensure file exists before continuing
        validateFileExists(filePath, config);
        validateFileReadable(filePath);

        System.out.println("Configuration file found and readable");
        return filePath;
    }

    /**
     * Validates that the configuration file exists
     */
    private void validateFileExists(Path filePath, FileConfigurationConfig config) {
        // Checked before readability so that a missing file reports every component that made up
        // the path.
        if (!Files.exists(filePath)) {
            String errorMsg = String.format(
                "Configuration file not found: %s\n" +
                    "  Base Directory: %s\n" +
                    "  Application: %s\n" +
                    "  Profile: %s\n" +
                    "  Format: %s\n" +
                    "Please ensure the file exists at the expected location.",
                filePath.toAbsolutePath(),
                config.getBaseDirectory(),
                config.getApplication(),
                config.getProfile(),
                config.getFormat()
            );
            System.err.println("ERROR: " + errorMsg);
            throw new RuntimeException(errorMsg);
        }
    }

    /**
     * Validates that the configuration file is readable
     */
    private void validateFileReadable(Path filePath) {
        if (!Files.isReadable(filePath)) {
            String errorMsg = String.format(
                "Configuration file exists but is not readable: %s\n" +
                    "Please check file permissions.",
                filePath.toAbsolutePath()
            );
            System.err.println("ERROR: " + errorMsg);
            throw new RuntimeException(errorMsg);
        }
    }

    /**
     * Loads configurations from the file and populates the cache
     */
    private LoadedConfigData loadConfigurationsFromFile(Path filePath, FileConfigurationConfig config) {
        // Wall-clock milliseconds, used only for the summary message.
        long startTime = System.currentTimeMillis();

        try {
            // The timestamp is taken before the content is read; a write between the two calls
            // leaves the service with an older time than its data.
            Instant lastModified = Files.getLastModifiedTime(filePath).toInstant();
            Map<String, String> configCache = loadConfigByFormat(filePath, config.getFormat());

            long duration = System.currentTimeMillis() - startTime;
            printLoadingSummary(configCache, filePath, duration);

            return new LoadedConfigData(configCache, lastModified);

        } catch (IOException e) {
            // The handlers return rather than throw, so writing throw here lets the compiler see
            // that the method cannot fall through.
            throw handleIOException(filePath, e);
        } catch (Exception e) {
            // Any non-IO failure, including the unsupported-format RuntimeException from
            // loadConfigByFormat, is wrapped and reported as a parse error.
            throw handleParseException(filePath, config.getFormat(), e);
        }
    }

    /**
     * Loads configuration based on file format
     */
    private Map<String, String> loadConfigByFormat(Path filePath, String format) throws IOException {
        // Matching is case-insensitive, so "YAML" or "Properties" are accepted; validateFormat has
        // already limited the format to these values.
        String normalizedFormat = format.toLowerCase();

        if (normalizedFormat.equals("yml") || normalizedFormat.equals("yaml")) {
            System.out.println("Loading YAML format configuration");
            return FileConfigurationService.loadYamlFile(filePath);
        } else if (normalizedFormat.equals("properties")) {
            System.out.println("Loading Properties format configuration");
            return FileConfigurationService.loadPropertiesFile(filePath);
        } else {
            // Only a guard: build reaches this method after validateFormat has rejected any other
            // value.
            throw new RuntimeException(
                "Unsupported configuration format: " + format +
                    ". Supported formats: yml, yaml, properties"
            );
        }
    }

    /**
     * Prints loading summary
     */
    private void printLoadingSummary(Map<String, String> configCache, Path filePath, long duration) {
        System.out.println(
            "Successfully loaded " + configCache.size() + " configurations from " +
                filePath.getFileName() + " in " + duration + "ms"
        );

        // Warn if file is empty
        if (configCache.isEmpty()) {
            // An empty file is not an error; the service is still built, with no properties.
            System.err.println("WARNING: Configuration file is empty: " + filePath + ". No properties loaded.");
        }
    }

    /**
     * Handles IOException during file loading
     */
    private RuntimeException handleIOException(Path filePath, IOException e) {
        // Returns the exception rather than throwing it, keeping the original IOException as the
        // cause.
        String errorMsg = String.format(
            "Failed to load configuration file: %s\nError: %s",
            filePath.toAbsolutePath(),
            e.getMessage()
        );
        System.err.println("ERROR: " + errorMsg);
        return new RuntimeException(errorMsg, e);
    }

    /**
     * Handles parsing exceptions during configuration loading
     */
    private RuntimeException handleParseException(Path filePath, String format, Exception e) {
        String errorMsg = String.format(
            "Failed to parse configuration file: %s\nFormat: %s\nError: %s",
            filePath.toAbsolutePath(),
            format,
            e.getMessage()
        );
        System.err.println("ERROR: " + errorMsg);
        return new RuntimeException(errorMsg, e);
    }

    /**
     * Validates the file configuration
     *
     * Ensures all required fields are present and valid.
     * Provides clear error messages to help users fix configuration issues.
     */
    private void validateConfig(FileConfigurationConfig config) {
        validateRequiredField(config.getBaseDirectory(), "baseDirectory");
        validateRequiredField(config.getApplication(), "application");
        validateRequiredField(config.getProfile(), "profile");
        validateRequiredField(config.getFormat(), "format");
        validateFormat(config.getFormat());
    }

    /**
     * Validates that a required field is not null or empty
     */
    private void validateRequiredField(String value, String fieldName) {
        // Only null and empty are rejected; a whitespace-only value passes and ends up in the file
        // path.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("File " + fieldName + " must be specified");
        }
    }

    /**
     * Validates that the format is supported
     */
    private void validateFormat(String format) {
        String normalizedFormat = format.toLowerCase();
        if (!normalizedFormat.equals("yml") && !normalizedFormat.equals("yaml") && !normalizedFormat.equals("properties")) {
            throw new IllegalArgumentException(
                "Invalid file format: " + format + ". Supported formats: yml, yaml, properties"
            );
        }
    }

    /**
     * Builds the path prefix for configuration keys
     *
     * Path prefix structure: /application/profile
     */
    private String buildPathPrefix(FileConfigurationConfig config) {
        StringBuilder prefix = new StringBuilder();

        appendComponent(prefix, config.getApplication());
        appendComponent(prefix, config.getProfile());

        // "/" is the fallback when both components are null or empty.
        return prefix.length() > 0 ? prefix.toString() : "/";
    }

    /**
     * Appends a non-empty component to the prefix builder
     */
    private void appendComponent(StringBuilder prefix, String component) {
        // Null or empty components are skipped entirely, so a missing component adds no separator.
        if (component != null && !component.isEmpty()) {
            prefix.append("/").append(component);
        }
    }

    /**
     * Internal record to hold loaded configuration data
     */
    private record LoadedConfigData(Map<String, String> configCache, Instant lastModified) {
    }

}
