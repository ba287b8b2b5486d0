/*
 * Drives the storage services of the test application's "storage" profile: each provider is
 * fetched by name from StorageServiceBuilder and taken through put, get, list, copy, delete,
 * existence checks and pre-signed URLs. CloudFront URLs from the S3 provider are checked by
 * rebuilding the signed policy and verifying its signature with a public key derived from the
 * private key in ATLAS_CLOUDFRONT_PRIVATE_KEY. The helpers for CloudFront signing, cache busting,
 * asset proxy rewriting and path prefixes are tested directly. Further tests cover key escapes in
 * the file provider, assumed-role S3 access and buckets that do not exist.
 */
package com.draralio.atlas.storage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.draralio.atlas.AtlasTestApplication;
import com.draralio.atlas.asset_proxy.config.AssetProxyConfiguration;
import com.draralio.atlas.storage.args.CopyDirectoryArgs;
import com.draralio.atlas.storage.args.CopyObjectArgs;
import com.draralio.atlas.storage.args.DeleteObjectArgs;
import com.draralio.atlas.storage.args.GetObjectArgs;
import com.draralio.atlas.storage.args.ListObjectArgs;
import com.draralio.atlas.storage.args.PreSignedURLArgs;
import com.draralio.atlas.storage.args.PutObjectArgs;
import com.draralio.atlas.storage.args.StorageAccessLevel;
import com.draralio.atlas.storage.builder.StorageServiceBuilder;
import com.draralio.atlas.storage.config.AtlasStorageConfig;
import com.draralio.atlas.storage.service.FileStorageService;
import com.draralio.atlas.storage.service.StorageService;
import com.draralio.atlas.storage.utility.AssetProxyService;
import com.draralio.atlas.storage.utility.CloudFrontCacheBustingService;
import com.draralio.atlas.storage.utility.CloudFrontUrlSigner;
import com.draralio.atlas.storage.utility.PathUtilityService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import software.amazon.awssdk.services.s3.S3Client;

@SpringBootTest(classes = AtlasTestApplication.class)
@ActiveProfiles("storage")
class StorageTest {

    /**
     * PEM private key read from the environment; when unset it is null and assertSignatureVerifies
     * fails on it with NullPointerException.
     */
    private static final String CLOUDFRONT_KEY = System.getenv("ATLAS_CLOUDFRONT_PRIVATE_KEY");

    @Autowired
    private AssetProxyConfiguration assetProxyConfiguration;

    @Autowired
    private AtlasStorageConfig atlasStorageConfig;

    /**
     * Reads the whole stream as UTF-8 and closes it, since try-with-resources accepts the already
     * opened parameter.
     */
    private static String read(InputStream stream) throws Exception {
        try (stream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The content length is the UTF-8 byte count, which differs from the character count for
     * non-ASCII text.
     */
    private static void put(StorageService storage, String key, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        storage.putObject(PutObjectArgs.builder().objectKey(key)
            .inputStream(new ByteArrayInputStream(bytes)).contentLength(bytes.length).build());
    }

    /**
     * Returns a builder so tests can add flags; the ten-minute expiry is what
     * assertSignatureVerifies expects in Expires, and the loopback base URL is the host the file
     * provider keeps for asset proxy URLs.
     */
    private static PreSignedURLArgs.PreSignedURLArgsBuilder urlArgs(String key, StorageAccessLevel level) {
        return PreSignedURLArgs.builder().objectKey(key).storageAccessLevel(level).expiryTimeInMinutes(10)
            .baseUrl("http://127.0.0.1/files").queryParams(new org.springframework.util.LinkedMultiValueMap<>());
    }

    /**
     * listed: what listObjects gives for "docs" (FILE lists keys as given, the clouds with the
     * path prefix); existsKey: the key objectExists takes for "docs/a.txt" (S3 takes it prefixed).
     */
    @ParameterizedTest
    @CsvSource({
        "test-file, docs/a.txt, docs/a.txt",
        "test-s3,   tenant/docs/a.txt, tenant/docs/a.txt",
        "test-gcs,  tenant/docs/a.txt, docs/a.txt",
    })
    void everyOperationOnEachProvider(String provider, String listed, String existsKey) throws Exception {
        StorageService storage = StorageServiceBuilder.getStorageService(provider);
        put(storage, "docs/a.txt", "alpha");
        // The second object comes from a temp file so that file uploads are covered too.
        File file = Files.writeString(Files.createTempFile("atlas", ".txt"), "beta").toFile();
        storage.putObject(PutObjectArgs.builder().objectKey("docs/b.txt").file(file).build());
        // Uploading from a file that does not exist must fail with a RuntimeException.
        assertThatThrownBy(() -> storage.putObject(PutObjectArgs.builder().objectKey("docs/c.txt")
            .file(new File(file.getPath() + ".missing")).build())).isInstanceOf(RuntimeException.class);

        assertThat(read(storage.getObject(GetObjectArgs.builder().objectKey("docs/b.txt").build()))).isEqualTo("beta");
        assertThat(storage.objectExists(existsKey)).isTrue();
        // Size 2 means only a.txt and b.txt are under docs, which also shows the failed upload
        // stored no c.txt.
        assertThat(storage.listObjects(ListObjectArgs.builder().prefix("docs").build()))
            .contains(listed).hasSize(2);
        assertThat(storage.getLastModifiedDate(GetObjectArgs.builder().objectKey("docs/a.txt").build())).isNotNull();

        storage.copyDirectory(CopyDirectoryArgs.builder().sourceObjectPrefix("docs/").destinationObjectPrefix("archive/").build());
        assertThat(read(storage.getObject(GetObjectArgs.builder().objectKey("archive/b.txt").build()))).isEqualTo("beta");
        storage.copyObject(CopyObjectArgs.builder().sourceObjectKey("docs/a.txt").destinationObjectKey("copies/c.txt").build());
        assertThat(read(storage.getObject(GetObjectArgs.builder().objectKey("copies/c.txt").build()))).isEqualTo("alpha");

        storage.deleteObject(DeleteObjectArgs.builder().objectKey("copies/c.txt").build());
        // Turns the expected existence key into the copy's key, e.g. tenant/docs/a.txt into
        // tenant/copies/c.txt for S3.
        assertThat(storage.objectExists(existsKey.replace("docs/a", "copies/c"))).isFalse();

        // Every access level must yield a URL for an existing object.
        for (StorageAccessLevel level : StorageAccessLevel.values()) {
            assertThat(storage.generatePreSignedURL(urlArgs("docs/a.txt", level).build())).isPresent();
        }
        assertThat(storage.generatePreSignedURL(urlArgs("docs/a.txt", StorageAccessLevel.READ).useAssetProxy(true).build()))
            .hasValueSatisfying(url -> assertThat(url.getHost()).isEqualTo(
                provider.equals("test-file") ? "127.0.0.1" : "assets.atlas-test.test"));
        assertThat(storage.bucketExists()).isTrue();
    }

    @Test
    void cloudFrontSignedUrlsWithCacheBusting() throws Exception {
        StorageService s3 = StorageServiceBuilder.getStorageService("test-s3");
        put(s3, "img/logo.png", "png");
        // Last-modified time in milliseconds, which the cache-busting v parameter must carry.
        long lastModified = s3.getLastModifiedDate(GetObjectArgs.builder().objectKey("img/logo.png").build()).getTime();

        URL url = s3.generatePreSignedURL(urlArgs("img/logo.png", StorageAccessLevel.READ)
            .useCdnPresignedUrl(true).resetCache(true).contentType("image/png").build()).orElseThrow();

        // Expected order: CDN host and media path, the URL-encoded content-type override, v with
        // the last-modified time, then Expires and the signature parameters.
        assertThat(url.toString()).startsWith("https://cdn.atlas-test.test/media/img/logo.png?response-content-type=image%2Fpng&v=" + lastModified + "&Expires=");
        assertSignatureVerifies(url);
    }

    private static void assertSignatureVerifies(URL url) throws Exception {
        // Each pair is split on its first "=" only, so an "=" inside a value stays in the value.
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : url.getQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts[1]);
        }
        assertThat(query.get("Key-Pair-Id")).isEqualTo("K2ATLASTEST");
        long expires = Long.parseLong(query.get("Expires"));
        // Expires is in epoch seconds; with the ten-minute expiry it must lie nine to ten minutes
        // ahead, the slack covering time spent since signing.
        assertThat(expires * 1000 - System.currentTimeMillis()).isBetween(9 * 60_000L, 10 * 60_000L);

        // The signed resource is the whole URL before Expires, so the content-type and v
        // parameters are covered by the signature.
        String resource = url.toString().substring(0, url.toString().indexOf("&Expires="));
        // The canned policy is rebuilt byte for byte; any change in spacing or field order would
        // make verification fail.
        String policy = "{\"Statement\":[{\"Resource\":\"" + resource
            + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
        // Undoes CloudFront's URL-safe substitutions: '-' back to '+', '_' to '=' and '~' to '/'.
        byte[] signature = Base64.getDecoder().decode(
            query.get("Signature").replace('-', '+').replace('_', '=').replace('~', '/'));

        // Strips the PEM header and footer; the MIME decoder skips the line breaks in the Base64
        // body, and the key must be in PKCS#8 form.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(CLOUDFRONT_KEY
                .replaceAll("-----[A-Z ]+-----", ""))));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        // The public key is rebuilt from the CRT private key's modulus and public exponent, so no
        // separate public key is needed.
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())));
        verifier.update(policy.getBytes(StandardCharsets.UTF_8));
        assertThat(verifier.verify(signature)).isTrue();
    }

    @Test
    void cloudFrontBlankKeyMissingObjectAndUnreadableKey() throws Exception {
        CloudFrontUrlSigner signer = new CloudFrontUrlSigner("https://cdn.test", "K1", CLOUDFRONT_KEY, null);
        // A blank object key gives a null URL instead of a signed one.
        assertThat(signer.generateURLToSign(" ", null, null)).isNull();
        // A key string that cannot be parsed fails already in the constructor.
        assertThatThrownBy(() -> new CloudFrontUrlSigner("https://cdn.test", "K1", "not a key", null))
            .isInstanceOf(Exception.class);

        // Plain S3 client on the test endpoint, with path-style addressing and fixed dummy
        // credentials.
        S3Client client = S3Client.builder().region(software.amazon.awssdk.regions.Region.US_EAST_1)
            .endpointOverride(URI.create(System.getenv("ATLAS_S3_ENDPOINT"))).forcePathStyle(true)
            .credentialsProvider(() -> software.amazon.awssdk.auth.credentials.AwsBasicCredentials.create("t", "t")).build();
        CloudFrontCacheBustingService busting = new CloudFrontCacheBustingService(client, "atlas-test", "tenant");
        // For an object that does not exist the URL comes back unchanged, with no version
        // parameter added.
        assertThat(busting.addCacheBustingIfNeeded(new URL("https://cdn.test/missing.txt"),
            urlArgs("missing.txt", StorageAccessLevel.READ).build())).isEqualTo(new URL("https://cdn.test/missing.txt"));
    }

    @Test
    void appendPrefixJoinsWithOneSlash() {
        // Keys and prefixes are joined with exactly one slash, whether the key starts with one or
        // the prefix ends with one.
        assertThat(PathUtilityService.appendPrefix("a.png", "assets")).isEqualTo("assets/a.png");
        assertThat(PathUtilityService.appendPrefix("/a.png", "assets/")).isEqualTo("assets/a.png");
        // A null or empty prefix leaves the key as it is, while an empty key still gets the
        // trailing slash.
        assertThat(PathUtilityService.appendPrefix("a.png", null)).isEqualTo("a.png");
        assertThat(PathUtilityService.appendPrefix("a.png", "")).isEqualTo("a.png");
        assertThat(PathUtilityService.appendPrefix("", "assets")).isEqualTo("assets/");
    }

    @Test
    void assetProxyRewrite() throws Exception {
        // S3-style pre-signed URL whose path already holds the tenant prefix.
        URL original = new URL("https://bucket.s3.test/tenant/a.png?X-Amz-Signature=1");
        PreSignedURLArgs args = urlArgs("a.png", StorageAccessLevel.READ).useAssetProxy(true).build();
        CloudFrontUrlSigner signer = new CloudFrontUrlSigner("https://cdn.test", "K1", CLOUDFRONT_KEY, null);

        // With the configured proxy the host becomes the asset host and "/cdn" is put before the
        // path, while the query string is kept as is.
        assertThat(AssetProxyService.replaceAssetProxy(original, args, assetProxyConfiguration, signer))
            .hasToString("https://assets.atlas-test.test/cdn/tenant/a.png?X-Amz-Signature=1");
        // An empty AssetProxyConfiguration leaves the URL unchanged, and a null URL stays null.
        assertThat(AssetProxyService.replaceAssetProxy(original, args, new AssetProxyConfiguration(), null))
            .isEqualTo(original);
        assertThat(AssetProxyService.replaceAssetProxy(null, args, assetProxyConfiguration, null)).isNull();
        // This mutates args, so the case is checked last; with the flag off the URL is returned
        // unchanged.
        args.setUseAssetProxy(false);
        assertThat(AssetProxyService.replaceAssetProxy(original, args, assetProxyConfiguration, null)).isEqualTo(original);
    }

    @ParameterizedTest
    @ValueSource(strings = {"test-file", "test-s3", "test-gcs"})
    void generateIfExistsChecksTheObject(String provider) {
        StorageService storage = StorageServiceBuilder.getStorageService(provider);
        put(storage, "present.txt", "here");
        // generateIfExists gives an empty Optional for a missing object instead of a URL.
        assertThat(storage.generatePreSignedURL(urlArgs("absent.txt", StorageAccessLevel.READ).generateIfExists(true).build()))
            .isEmpty();
        // For every provider, the file one included, the URL path ends with the tenant prefix and
        // the key.
        assertThat(storage.generatePreSignedURL(urlArgs("present.txt", StorageAccessLevel.READ).generateIfExists(true).build()))
            .hasValueSatisfying(url -> assertThat(url.getPath()).endsWith("/tenant/present.txt"));
    }

    @Test
    void providerConfigsPrintNoKeys() {
        // The config's toString must name the bucket but contain neither private key.
        String printed = atlasStorageConfig.toString();
        assertThat(printed).contains("atlas-test").doesNotContain(System.getenv("ATLAS_GOOGLE_PRIVATE_KEY"))
            .doesNotContain(CLOUDFRONT_KEY);
    }

    @Test
    void fileKeyMayNotEscapeItsDirectory() {
        FileStorageService storage = (FileStorageService) StorageServiceBuilder.getStorageService("test-file");
        // A key that climbs out of the storage directory with ".." is rejected with
        // IllegalArgumentException.
        assertThatThrownBy(() -> storage.objectExists("../../outside.txt")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void s3AssumedRoleAndMissingBuckets() throws Exception {
        // The test-s3-role provider must round-trip an object like the plain S3 one.
        StorageService role = StorageServiceBuilder.getStorageService("test-s3-role");
        put(role, "role.txt", "assumed");
        assertThat(read(role.getObject(GetObjectArgs.builder().objectKey("role.txt").build()))).isEqualTo("assumed");
        // For a missing bucket both the S3 and GCS providers report false rather than throwing.
        assertThat(StorageServiceBuilder.getStorageService("test-s3-missing-bucket").bucketExists()).isFalse();
        assertThat(StorageServiceBuilder.getStorageService("test-gcs-missing-bucket").bucketExists()).isFalse();
    }
}
