package com.draralio.atlas.configuration.service;

import com.draralio.atlas.configuration.args.GetParameterArgs;
import com.draralio.atlas.configuration.args.GetParametersByPathArgs;
import com.draralio.atlas.configuration.enums.ParameterType;
import com.draralio.atlas.configuration.response.Parameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.yaml.snakeyaml.Yaml;

/**
 * File-based implementation of ConfigurationService.
 * Serves configuration read from properties or YAML files.
 *
 * Configurations are held in memory in a cache.
 * The implementation supports both hierarchical (path-based) and flat name structures.
 *
 * Supported formats:
 * - Properties: Flat key=value pairs
 * - YAML: Hierarchical structure flattened to dot notation
 */
@AllArgsConstructor
public class FileConfigurationService implements ConfigurationService {

    /**
     * Lombok's constructor stores configCache as passed. Later changes to that map show up in
     * every lookup and in getAllConfigurations.
     */
    private final String providerName;
    private final String pathPrefix;
    private final Map<String, String> configCache;
    /**
     * One timestamp for the whole source, stamped on every parameter returned.
     */
    private final Instant lastModified;

    /**
     * Retrieves a single parameter by name from the cache.
     *
     * @param args arguments containing the parameter name
     * @return Optional containing the Parameter if found, or empty if not found
     */
    @Override
    public Optional<Parameter> getParameter(GetParameterArgs args) {
        validateGetParameterArgs(args);

        // Names are matched exactly against cache keys. No path prefix is added or stripped here,
        // unlike getParametersByPath.
        String value = configCache.get(args.getName());
        if (value == null) {
            return Optional.empty();
        }

        Parameter parameter = buildParameter(args.getName(), value);
        return Optional.of(parameter);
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
     * Builds a Parameter object from cached configuration.
     *
     * @param name  parameter name
     * @param value parameter value
     * @return Parameter object
     */
    private Parameter buildParameter(String name, String value) {
        // Type and version are fixed, so callers cannot tell a changed file value from the
        // previous one by version.
        return Parameter.builder()
                .name(name)
                .value(value)
                .type(ParameterType.STRING)  // File-based configs are always STRING
                .lastModifiedDate(lastModified)
                .version(1L)  // File-based configs don't have versions
                .build();
    }

    /**
     * Retrieves multiple parameters matching a path prefix from the cache.
     * Supports both explicit path structures and flat name structures.
     *
     * Path "/draralio.qa" matches all keys starting with "draralio.qa."
     * Path "/", "" or the provider's own path prefix matches all keys
     *
     * @param args arguments containing the path and recursive flag
     * @return Map of parameter names to values (without path prefix)
     */
    @Override
    public Map<String, String> getParametersByPath(GetParametersByPathArgs args) {
        validateGetParametersByPathArgs(args);

        // The root path returns a copy of the whole cache with full keys, unstripped, and ignores
        // the recursive flag.
        if (isRootPath(args.getPath())) {
            return new HashMap<>(configCache);
        }

        // For example, "/draralio.qa" becomes "draralio.qa.", and "draralio.qa." stays as it
        // is.
        String pathPrefix = normalizePathPrefix(args.getPath());

        return filterByPathPrefix(pathPrefix, args.isRecursive());
    }

    /**
     * Validates the getParametersByPath arguments.
     *
     * @param args arguments to validate
     * @throws IllegalArgumentException if args is null or path is null
     */
    private void validateGetParametersByPathArgs(GetParametersByPathArgs args) {
        if (args == null || args.getPath() == null) {
            throw new IllegalArgumentException("GetParametersByPathArgs and path must not be null");
        }
    }

    /**
     * Checks if the path represents the root path (empty, "/" or this provider's own path prefix).
     *
     * @param path the path to check
     * @return true if path is root, false otherwise
     */
    private boolean isRootPath(String path) {
        // "", "/" and the provider's own prefix (e.g. "/billing/dev") count as root. "//" or " " go
        // through prefix matching instead.
        return path.isEmpty() || path.equals("/") || path.equals(pathPrefix);
    }

    /**
     * Normalizes the path prefix for filtering.
     * Removes leading "/" and ensures it ends with "." for property-style keys.
     *
     * @param path the input path
     * @return normalized path prefix
     */
    private String normalizePathPrefix(String path) {
        // Remove leading slash if present
        String normalizedPath = path.startsWith("/") ? path.substring(1) : path;

        // Ensure path ends with "." for property-style matching
        return normalizedPath.endsWith(".") ? normalizedPath : normalizedPath + ".";
    }

    /**
     * Filters configuration entries by path prefix.
     *
     * @param pathPrefix normalized path prefix
     * @param recursive  whether to include nested paths
     * @return filtered map of configurations with prefix removed
     */
    private Map<String, String> filterByPathPrefix(String pathPrefix, boolean recursive) {
        // Every matched key loses the same prefix length, so stripped keys stay distinct and
        // toMap's duplicate-key failure cannot occur.
        return configCache.entrySet().stream()
                .filter(entry -> shouldIncludeEntry(entry.getKey(), pathPrefix, recursive))
                .collect(Collectors.toMap(
                        entry -> entry.getKey().substring(pathPrefix.length()),
                        Map.Entry::getValue
                ));
    }

    /**
     * Determines whether an entry should be included in the result.
     *
     * @param key        the configuration key
     * @param pathPrefix the path prefix to match
     * @param recursive  whether to include nested paths
     * @return true if entry should be included, false otherwise
     */
    private boolean shouldIncludeEntry(String key, String pathPrefix, boolean recursive) {
        // Check if key starts with the path prefix
        if (!key.startsWith(pathPrefix)) {
            // The prefix always ends in ".", so a key equal to the bare path (e.g. "draralio.qa")
            // is never included.
            return false;
        }

        // If not recursive, only include direct children (no dot after prefix)
        if (!recursive) {
            // With prefix "draralio.qa.", "draralio.qa.port" is kept, "draralio.qa.db.url" is
            // dropped, and "draralio.qa.hosts[0]" is kept because list indexes use no dot.
            String remaining = key.substring(pathPrefix.length());
            return !remaining.contains(".");
        }

        return true;
    }

    /**
     * Checks if a parameter exists in the cache.
     *
     * @param name the fully qualified parameter name
     * @return true if the parameter exists, false otherwise
     */
    @Override
    public boolean parameterExists(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Parameter name must not be null or empty");
        }

        return configCache.containsKey(name);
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
     * @return the path prefix for file-based configuration
     */
    @Override
    public String getPathPrefix() {
        return pathPrefix;
    }

    /**
     * Returns the total number of configurations in the cache.
     *
     * @return count of cached configurations
     */
    public int getConfigCount() {
        return configCache.size();
    }

    /**
     * Returns the entire configuration cache.
     *
     * @return unmodifiable map of all cached configurations
     */
    public Map<String, String> getAllConfigurations() {
        // A read-only view, not a copy. It reflects later changes to the backing map.
        return Collections.unmodifiableMap(configCache);
    }

    /**
     * Loads configuration from a properties file.
     * Returns a flat map of key-value pairs.
     *
     * @param filePath path to the properties file
     * @return map of property key-value pairs
     * @throws IOException if the file cannot be read
     */
    public static Map<String, String> loadPropertiesFile(Path filePath) throws IOException {
        Properties props = new Properties();

        // A missing file throws FileNotFoundException, which is an IOException.
        try (InputStream input = new FileInputStream(filePath.toFile())) {
            props.load(input);
        }

        Map<String, String> config = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            config.put(key, props.getProperty(key));
        }

        return config;
    }

    /**
     * Loads configuration from a YAML file.
     * Flattens hierarchical structure to dot notation.
     *
     * @param filePath path to the YAML file
     * @return map of flattened parameter names to values
     * @throws IOException if the file cannot be read
     */
    public static Map<String, String> loadYamlFile(Path filePath) throws IOException {
        Yaml yaml = new Yaml();
        Map<String, Object> yamlData;

        try (InputStream input = new FileInputStream(filePath.toFile())) {
            // SnakeYAML returns null for an empty document. A root that is a list or a scalar
            // fails the Map cast with ClassCastException.
            yamlData = yaml.load(input);
        }

        if (yamlData == null) {
            // An empty YAML file yields an empty map with a warning, not an error.
            System.err.println("WARNING: YAML file is empty: " + filePath);
            return new HashMap<>();
        }

        Map<String, String> flattened = new HashMap<>();
        flattenYaml("", yamlData, flattened);

        return flattened;
    }

    /**
     * Recursively flattens nested YAML structure to dot notation.
     *
     * @param prefix current path prefix
     * @param data   current data node (Map, List or scalar)
     * @param result accumulator for flattened key-value pairs
     */
    @SuppressWarnings("unchecked")
    private static void flattenYaml(String prefix, Object data, Map<String, String> result) {
        if (data instanceof Map) {
            // Keys are used as Strings. A non-string YAML key, such as a bare number, throws
            // ClassCastException in flattenYamlMap.
            flattenYamlMap(prefix, (Map<String, Object>) data, result);
        } else if (data instanceof List) {
            flattenYamlList(prefix, (List<Object>) data, result);
        } else {
            // A null value becomes an empty-string leaf. An empty map or list adds no key at all.
            addLeafValue(prefix, data, result);
        }
    }

    /**
     * Flattens a YAML map structure.
     *
     * @param prefix current path prefix
     * @param map    map to flatten
     * @param result accumulator for flattened key-value pairs
     */
    private static void flattenYamlMap(String prefix, Map<String, Object> map, Map<String, String> result) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = buildNestedKey(prefix, entry.getKey());
            flattenYaml(key, entry.getValue(), result);
        }
    }

    /**
     * Flattens a YAML list structure.
     *
     * @param prefix current path prefix
     * @param list   list to flatten
     * @param result accumulator for flattened key-value pairs
     */
    private static void flattenYamlList(String prefix, List<Object> list, Map<String, String> result) {
        for (int i = 0; i < list.size(); i++) {
            // "hosts: [a, b]" gives "hosts[0]"="a" and "hosts[1]"="b". "x: [{y: 1}]" gives
            // "x[0].y"="1".
            String key = prefix + "[" + i + "]";
            flattenYaml(key, list.get(i), result);
        }
    }

    /**
     * Builds a nested key by combining prefix and current key.
     *
     * @param prefix   current prefix
     * @param key      current key
     * @return nested key in dot notation
     */
    private static String buildNestedKey(String prefix, String key) {
        // Top-level keys get no leading dot. Keys that contain "." cannot be told apart from
        // nested ones after flattening.
        return prefix.isEmpty() ? key : prefix + "." + key;
    }

    /**
     * Adds a leaf value to the result map.
     *
     * @param key    the key
     * @param value  the value
     * @param result accumulator for flattened key-value pairs
     */
    private static void addLeafValue(String key, Object value, Map<String, String> result) {
        // Scalars keep their toString form, e.g. true becomes "true" and 1.5 becomes "1.5".
        result.put(key, value == null ? "" : value.toString());
    }

    /**
     * Builds the file path from base directory, application, profile and format.
     *
     * @param baseDirectory base directory path
     * @param application   application code
     * @param profile       environment profile
     * @param format        file format (properties or yaml)
     * @return the file path
     */
    public static Path buildFilePath(String baseDirectory, String application, String profile, String format) {
        // ("/cfg", "atlas", "qa", "yaml") gives /cfg/atlas/qa.yaml. The format is used verbatim as
        // the extension, so "yml" and "yaml" name different files.
        String fileName = profile + "." + format;
        return Paths.get(baseDirectory, application, fileName);
    }
}
