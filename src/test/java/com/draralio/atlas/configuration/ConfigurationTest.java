package com.draralio.atlas.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.draralio.atlas.AtlasTestApplication;
import com.draralio.atlas.configuration.args.GetParameterArgs;
import com.draralio.atlas.configuration.args.GetParametersByPathArgs;
import com.draralio.atlas.configuration.builder.ConfigurationServiceBuilder;
import com.draralio.atlas.configuration.config.SSMConfigurationConfig;
import com.draralio.atlas.configuration.builder.SSMConfigurationServiceBuilder;
import com.draralio.atlas.configuration.service.ConfigurationService;
import com.draralio.atlas.configuration.service.FileConfigurationService;
import com.draralio.atlas.configuration.spring.AtlasConfigurationInitializer;
import com.draralio.atlas.stubs.AwsStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

class ConfigurationTest {

    @TempDir
    static Path baseDirectory;
    static AwsStub ssm;
    static String ssmEndpoint;

    @BeforeAll
    static void startSsm() throws Exception {
        Files.createDirectories(baseDirectory.resolve("billing"));
        Files.writeString(baseDirectory.resolve("billing/dev.yml"),
            "db:\n  url: jdbc:file\n  pool: 5\nhosts: [a, b]\nshared: from-yml\n");
        Files.writeString(baseDirectory.resolve("billing/qa.properties"), "shared=from-properties\nmail.host=smtp\n");
        Files.writeString(baseDirectory.resolve("billing/empty.yml"), "");
        List<String> parameters = new ArrayList<>(List.of(
            "/atlas/billing/dev/shared=from-ssm", "/atlas/billing/dev/db/url=jdbc:ssm", "/atlas/other/key=outside"));
        IntStream.range(0, 11).forEach(i -> parameters.add("/atlas/billing/dev/item" + i + "=" + i));
        Path parametersFile = baseDirectory.resolve("ssm.properties");
        Files.write(parametersFile, parameters);
        ssm = new AwsStub(parametersFile);
        ssmEndpoint = "http://127.0.0.1:" + ssm.start(0);
    }

    @AfterAll
    static void stopSsm() {
        ssm.stop();
    }

    @AfterEach
    void resetRegistry() {
        AtlasConfigurationInitializer.reset();
    }

    private static List<String> fileProvider(int index, String name, String profile, String format) {
        String prefix = "atlas.configuration.providers[" + index + "].";
        return List.of(prefix + "name=" + name, prefix + "type=FILE",
            prefix + "file.base-directory=" + baseDirectory, prefix + "file.application=billing",
            prefix + "file.profile=" + profile, prefix + "file.format=" + format);
    }

    private static List<String> ssmProvider(int index, String name) {
        String prefix = "atlas.configuration.providers[" + index + "].";
        return List.of(prefix + "name=" + name, prefix + "type=SSM", prefix + "ssm.region=us-east-1",
            prefix + "ssm.access-key=test", prefix + "ssm.secret-key=test", prefix + "ssm.endpoint=" + ssmEndpoint,
            prefix + "ssm.path-prefix=atlas", prefix + "ssm.application=billing", prefix + "ssm.profile=dev");
    }

    private static ConfigurableApplicationContext start(String providerNames, List<List<String>> providers) {
        List<String> properties = new ArrayList<>(List.of("atlas.configuration.provider-name=" + providerNames));
        providers.forEach(properties::addAll);
        return new SpringApplicationBuilder(AtlasTestApplication.class)
            .web(WebApplicationType.NONE)
            .properties(properties.toArray(String[]::new))
            .run();
    }

    private static ConfigurableApplicationContext startAllThree() {
        return start("yml, props, ssm", List.of(
            fileProvider(0, "yml", "dev", "yml"), fileProvider(1, "props", "qa", "properties"), ssmProvider(2, "ssm")));
    }

    @Test
    void startupLoadsEveryProviderIntoTheEnvironmentLastWins() {
        try (ConfigurableApplicationContext context = startAllThree()) {
            Environment environment = context.getEnvironment();
            assertThat(environment.getProperty("shared")).isEqualTo("from-ssm");
            assertThat(environment.getProperty("db.url")).isEqualTo("jdbc:file");
            assertThat(environment.getProperty("hosts[1]")).isEqualTo("b");
            assertThat(environment.getProperty("mail.host")).isEqualTo("smtp");
            assertThat(environment.getProperty("db/url")).isEqualTo("jdbc:ssm");
            assertThat(environment.getProperty("item10")).isEqualTo("10");
        }
    }

    @Test
    void lookupThroughTheBuilder() {
        try (ConfigurableApplicationContext context = startAllThree()) {
            ConfigurationService file = ConfigurationServiceBuilder.getConfigurationService("yml");
            assertThat(file.getParameter(GetParameterArgs.builder().name("db.pool").build()))
                .hasValueSatisfying(parameter -> assertThat(parameter.getValue()).isEqualTo("5"));
            assertThat(file.getParametersByPath(GetParametersByPathArgs.builder().path("/db").build()))
                .isEqualTo(Map.of("url", "jdbc:file", "pool", "5"));
            assertThat(file.parameterExists("hosts[0]")).isTrue();

            ConfigurationService ssmService = ConfigurationServiceBuilder.getConfigurationService("ssm");
            assertThat(ssmService.getParameter(GetParameterArgs.builder().name("/atlas/billing/dev/shared").build()))
                .hasValueSatisfying(parameter -> assertThat(parameter.getValue()).isEqualTo("from-ssm"));
            assertThat(ssmService.parameterExists("/atlas/billing/dev/missing")).isFalse();
            assertThat(ConfigurationServiceBuilder.hasProvider("nope")).isFalse();
            assertThatThrownBy(() -> ConfigurationServiceBuilder.getConfigurationService("nope"))
                .isInstanceOf(IllegalArgumentException.class);
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "yml   | yml   | missing | yml        | Configuration file not found",
        "yml   | yml   | dev     | json       | Invalid file format",
        "other | yml   | dev     | yml        | Configuration provider not found: 'other'",
        "yml   | yml   | empty   | yml        | No configurations loaded from provider: yml",
    })
    void startupFails(String providerNames, String name, String profile, String format, String message) {
        assertThatThrownBy(() -> start(providerNames, List.of(fileProvider(0, name, profile, format))))
            .hasStackTraceContaining(message);
    }

    @Test
    void secretManagerIsNotImplemented() {
        assertThatThrownBy(() -> start("secrets", List.of(List.of(
            "atlas.configuration.providers[0].name=secrets", "atlas.configuration.providers[0].type=SECRET_MANAGER"))))
            .hasStackTraceContaining("SECRET_MANAGER configuration type is not yet implemented");
    }

    @Test
    void ssmPagesPastOnePageAndStripsThePathPrefix() {
        SSMConfigurationConfig config = new SSMConfigurationConfig();
        config.setRegion("us-east-1");
        config.setAccessKey("test");
        config.setSecretKey("test");
        config.setEndpoint(ssmEndpoint);
        config.setPathPrefix("/atlas/");
        config.setApplication("billing");
        config.setProfile("dev");
        ConfigurationService service = new SSMConfigurationServiceBuilder().build(config, "ssm");
        assertThat(service.getPathPrefix()).isEqualTo("/atlas/billing/dev");

        Map<String, String> all = service.getParametersByPath(
            GetParametersByPathArgs.builder().path(service.getPathPrefix()).build());
        assertThat(all).hasSize(13).containsEntry("db/url", "jdbc:ssm").containsEntry("item10", "10")
            .doesNotContainKey("/atlas/other/key");

        Map<String, String> direct = service.getParametersByPath(
            GetParametersByPathArgs.builder().path("/atlas/billing/dev").recursive(false).build());
        assertThat(direct).hasSize(12).doesNotContainKey("db/url");
    }

    @Test
    void yamlIsFlattenedToDotsAndIndexes() throws Exception {
        Path yaml = baseDirectory.resolve("nested.yml");
        Files.writeString(yaml, "a:\n  b:\n    c: 1\n  flag: true\nlist:\n  - x\n  - y: 2\nnothing:\n");
        assertThat(FileConfigurationService.loadYamlFile(yaml)).isEqualTo(
            Map.of("a.b.c", "1", "a.flag", "true", "list[0]", "x", "list[1].y", "2", "nothing", ""));
    }

    @Test
    void fileByPathFiltersWithAndWithoutRecursion() {
        Map<String, String> cache = Map.of("draralio.qa.port", "80", "draralio.qa.db.url", "u",
            "draralio.qa.hosts[0]", "h", "draralio.qa", "bare", "other", "o");
        FileConfigurationService service = new FileConfigurationService("f", "/billing/dev", cache, Instant.now());

        assertThat(service.getParametersByPath(GetParametersByPathArgs.builder().path("/draralio.qa").build()))
            .isEqualTo(Map.of("port", "80", "db.url", "u", "hosts[0]", "h"));
        assertThat(service.getParametersByPath(
            GetParametersByPathArgs.builder().path("draralio.qa.").recursive(false).build()))
            .isEqualTo(Map.of("port", "80", "hosts[0]", "h"));
        for (String root : List.of("", "/", "/billing/dev")) {
            assertThat(service.getParametersByPath(GetParametersByPathArgs.builder().path(root).build()))
                .isEqualTo(cache);
        }
    }
}
