/*
 * Assembles an S3StorageService from an S3StorageConfig. build resolves one credentials provider
 * first and hands it to both the S3 client and the presigner, so both sign as the same identity.
 * The client is also shared with the CloudFront cache-busting helper. CloudFront URL signing is
 * optional: whenever it is disabled, incomplete or fails, the service receives a null signer.
 */
package com.draralio.atlas.storage.builder;

import com.draralio.atlas.asset_proxy.config.AssetProxyConfiguration;
import com.draralio.atlas.storage.config.CloudFrontUrlConfig;
import com.draralio.atlas.storage.config.S3StorageConfig;
import com.draralio.atlas.storage.service.S3StorageService;
import com.draralio.atlas.storage.utility.CloudFrontCacheBustingService;
import com.draralio.atlas.storage.utility.CloudFrontUrlSigner;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

public class S3StorageServiceBuilder {
    private static final Logger log = LogManager.getLogger(S3StorageServiceBuilder.class);
    protected S3StorageService build(S3StorageConfig config, AssetProxyConfiguration assetProxyConfiguration){
        log.debug("Building S3 storage service {}",config);

        // getCredentialsProvider always returns a non-null provider. It picks an assumed role
        // first, then a static key pair, then the default chain.
        AwsCredentialsProvider credentialsProvider = getCredentialsProvider(config);

        S3Client s3Client = buildS3Client(config,credentialsProvider);

        // The presigner is built separately but with the same region, endpoint and path-style
        // setting, so presigned URLs point at the same server the client uses.
        S3Presigner s3Presigner = buildS3Presigner(config,credentialsProvider);

        // Initialize cache busting service
        CloudFrontCacheBustingService cacheBustingService = new CloudFrontCacheBustingService(
                s3Client, config.getBucketName(), config.getPathPrefix());

        // May be null; S3StorageService receives whatever is returned here.
        CloudFrontUrlSigner cloudFrontUrlSigner = buildCloudFrontUrlSigner(config);

        return new S3StorageService(s3Client,s3Presigner,config.getBucketName(),config.getPathPrefix(),assetProxyConfiguration,cloudFrontUrlSigner,cacheBustingService);
    }

    /**
     * Returns a signer only when CloudFront is enabled and key-group signing is fully configured.
     * Every other outcome is logged and yields null instead of failing the build. That includes an
     * exception while reading the key or constructing the signer.
     */
    private CloudFrontUrlSigner buildCloudFrontUrlSigner(S3StorageConfig config) {
        CloudFrontUrlConfig cloudFrontConfig = config.getCloudFront();

        if (cloudFrontConfig == null || !cloudFrontConfig.isEnabled()) {
            log.debug("CloudFront URL signing is not configured or disabled");
            return null;
        }

        // Catches an enabled setup that lacks KEY_GROUP as the signing method, a non-blank key
        // group id, or a non-blank private key.
        if (!cloudFrontConfig.isSigningConfigured()) {
            log.warn("CloudFront is enabled but signing configuration is incomplete");
            return null;
        }

        try {
            String privateKeyContent = cloudFrontConfig.getPrivateKeyContent();

            if (cloudFrontConfig.isKeyGroupConfigured()) {
                CloudFrontUrlSigner signer = new CloudFrontUrlSigner(
                        cloudFrontConfig.getDomain(),
                        cloudFrontConfig.getKeyGroupId(),
                        privateKeyContent,
                        cloudFrontConfig.getAssetProxyPrefix()
                );
                // Logs the key group id only, never the private key content.
                log.info("CloudFront URL signer initialized with Key Group: {}", cloudFrontConfig.getKeyGroupId());
                return signer;
            } else {
                log.error("CloudFront signing configuration is invalid");
                return null;
            }
        } catch (Exception e) {
            // Catching Exception keeps a bad key from aborting startup, since build runs inside
            // StorageServiceBuilder.init. S3 storage still works, just without signed CloudFront
            // URLs.
            log.error("Failed to initialize CloudFront URL signer", e);
            return null;
        }
    }

    /**
     * The endpoint override is always applied, so getEndpoint must return a valid URI string;
     * URI.create throws on null or malformed input. forcePathStyle puts the bucket in the path
     * (endpoint/bucket/key) rather than in the host name.
     */
    private S3Client buildS3Client(S3StorageConfig config, AwsCredentialsProvider credentialsProvider){
        S3ClientBuilder s3ClientBuilder = S3Client.builder()
                .region(Region.of(config.getRegion()))
                .endpointOverride(URI.create(config.getEndpoint()))
                .forcePathStyle(config.isPathStyleAccessEnabled());
        if (credentialsProvider != null) {
            s3ClientBuilder.credentialsProvider(credentialsProvider);
        }
        return s3ClientBuilder.build();
    }

    /**
     * Same settings as buildS3Client, but the presigner takes path-style access through an
     * S3Configuration instead of forcePathStyle.
     */
    private S3Presigner buildS3Presigner(S3StorageConfig config, AwsCredentialsProvider credentialsProvider){
        S3Presigner.Builder s3PresignerBuilder = S3Presigner.builder()
                .region(Region.of(config.getRegion()))
                .endpointOverride(URI.create(config.getEndpoint()))
                .serviceConfiguration(
                        S3Configuration.builder()
                                .pathStyleAccessEnabled(config.isPathStyleAccessEnabled())
                                .build()
                );
        if (credentialsProvider != null) {
            s3PresignerBuilder.credentialsProvider(credentialsProvider);
        }
        return s3PresignerBuilder.build();
    }

    /**
     * A configured role ARN wins even if static keys are also set. Static keys are used only when
     * both the access key and the secret key are present; otherwise the SDK default chain applies.
     */
    private AwsCredentialsProvider getCredentialsProvider(S3StorageConfig config){
        if (config.getRoleArn() != null) {
            // The STS client gets the S3 region but no endpoint override and no explicit
            // credentials, so the assume-role call itself authenticates through the default chain.
            StsClient stsClient = StsClient.builder()
                    .region(Region.of(config.getRegion()))
                    .build();

            // The provider reissues this AssumeRoleRequest to refresh credentials as they near
            // expiry. durationSeconds sets each session's lifetime; for example, 3600 gives
            // one-hour credentials.
            return StsAssumeRoleCredentialsProvider.builder()
                    .stsClient(stsClient)
                    .refreshRequest(
                            AssumeRoleRequest.builder()
                                    .roleArn(config.getRoleArn())
                                    .roleSessionName(config.getRoleSessionName())
                                    .durationSeconds(config.getDurationInSeconds())
                                    .build()
                    )
                    .build();
        }
        else if(config.getAccessKey() != null && config.getSecretKey() != null)
        {
            // Reached only without a role ARN. An access key with no secret key skips this branch
            // and falls through to the default chain.
            AwsBasicCredentials credentials = AwsBasicCredentials.create(
                    config.getAccessKey(),
                    config.getSecretKey()
            );
            return StaticCredentialsProvider.create(credentials);
        }
        return DefaultCredentialsProvider.create();
    }
}
