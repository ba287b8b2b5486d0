/*
 * Provides the StorageService operations on one Amazon S3 bucket and path prefix, using S3Client
 * for direct requests and S3Presigner for time-limited URLs. Caller keys go through
 * PathUtilityService.appendPrefix before each request, except in objectExists, which uses the key
 * exactly as given. generatePreSignedURL optionally checks that the object exists. It then tries a
 * CloudFront signed URL when a signer was supplied and the caller allows it, and otherwise
 * presigns a PUT, DELETE or GET request depending on the access level. Listing and directory
 * copies page through ListObjectsV2 with continuation tokens until the response is no longer
 * truncated.
 */
package com.draralio.atlas.storage.service;

import com.draralio.atlas.asset_proxy.config.AssetProxyConfiguration;
import com.draralio.atlas.storage.args.CopyDirectoryArgs;
import com.draralio.atlas.storage.args.CopyObjectArgs;
import com.draralio.atlas.storage.args.DeleteObjectArgs;
import com.draralio.atlas.storage.args.GetObjectArgs;
import com.draralio.atlas.storage.args.ListObjectArgs;
import com.draralio.atlas.storage.args.PreSignedURLArgs;
import com.draralio.atlas.storage.args.PutObjectArgs;
import com.draralio.atlas.storage.utility.AssetProxyService;
import com.draralio.atlas.storage.utility.CloudFrontCacheBustingService;
import com.draralio.atlas.storage.utility.CloudFrontUrlSigner;
import com.draralio.atlas.storage.utility.PathUtilityService;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.DeleteObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedDeleteObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedPutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

public class S3StorageService implements StorageService {

  private static final Logger log = LogManager.getLogger(S3StorageService.class);
  private final S3Client s3Client;
  private final S3Presigner preSigner;
  private final String bucketName;
  private final String pathPrefix;
  private final AssetProxyConfiguration assetProxyConfiguration;
  /**
   * Null when CloudFront is not set up; isCloudFrontConfigured tests only this field.
   */
  private final CloudFrontUrlSigner cloudFrontUrlSigner;
  /**
   * Used only on the CloudFront path, and only when the caller asks for a cache reset.
   */
  private final CloudFrontCacheBustingService cacheBustingService;

  public S3StorageService(S3Client s3Client, S3Presigner s3Presigner, String bucketName, String pathPrefix,
                          AssetProxyConfiguration assetProxyConfiguration, CloudFrontUrlSigner cloudFrontUrlSigner,
                          CloudFrontCacheBustingService cacheBustingService) {
    this.s3Client = s3Client;
    this.preSigner = s3Presigner;
    this.bucketName = bucketName;
    this.pathPrefix = pathPrefix;
    this.assetProxyConfiguration = assetProxyConfiguration;
    this.cloudFrontUrlSigner = cloudFrontUrlSigner;
    this.cacheBustingService = cacheBustingService;
  }

  @Override
  public boolean bucketExists() {
    try {
      HeadBucketRequest headBucketRequest = HeadBucketRequest.builder()
        .bucket(bucketName)
        .build();
      HeadBucketResponse response = s3Client.headBucket(headBucketRequest);
      return response != null;
    } catch (S3Exception e) {
      // headBucket throws rather than returning null for a missing bucket, so a 404 maps to false.
      // Any other status, such as 403, is rethrown to the caller.
      if (e.statusCode() == 404) {
        return false;
      }
      throw e;
    }
  }

  @Override
  public boolean objectExists(String objectKey) {
    try {
      // Unlike the other methods, no prefix is added here; callers must pass the full stored key,
      // as generatePreSignedURL does.
      HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
        .bucket(bucketName)
        .key(objectKey)
        .build();
      log.debug("Checking existence of object: {} in bucket: {}", objectKey, bucketName);
      HeadObjectResponse response = s3Client.headObject(headObjectRequest);
      log.debug("Response object exists: {}", response);
      return response != null;
    } catch (S3Exception e) {
      if (e.statusCode() == 404) {
        return false;
      }
      throw e;
    }
  }

  @Override
  public void putObject(PutObjectArgs args) {
    PutObjectRequest putObjectRequest = PutObjectRequest.builder()
      .bucket(bucketName)
      .key(PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix))
      .build();

    RequestBody requestBody;
    if (args.getFile() != null) {
      requestBody = RequestBody.fromFile(args.getFile());
    } else {
      // RequestBody.fromInputStream needs the exact byte count up front, so args must carry the
      // stream's content length when no file is given.
      requestBody = RequestBody.fromInputStream(args.getInputStream(), args.getContentLength());
    }
    s3Client.putObject(putObjectRequest, requestBody);
  }

  @Override
  public InputStream getObject(GetObjectArgs args) {
    GetObjectRequest getObjectRequest = GetObjectRequest.builder()
      .bucket(bucketName)
      .key(PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix))
      .build();
    // The returned stream reads from the open HTTP response, and the caller must close it to
    // release the connection. A missing key raises NoSuchKeyException, a 404 S3Exception, rather
    // than returning null.
    return s3Client.getObject(getObjectRequest);
  }

  @Override
  public void deleteObject(DeleteObjectArgs args) {
    DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
      .bucket(bucketName)
      .key(PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix))
      .build();
    s3Client.deleteObject(deleteObjectRequest);
  }

  @Override
  public void copyObject(CopyObjectArgs args) {
    CopyObjectRequest copyObjectRequest = CopyObjectRequest.builder()
      .sourceBucket(bucketName)
      .sourceKey(PathUtilityService.appendPrefix(args.getSourceObjectKey(), pathPrefix))
      .destinationBucket(bucketName)
      .destinationKey(PathUtilityService.appendPrefix(args.getDestinationObjectKey(), pathPrefix))
      .build();

    // The copy runs on the server inside the same bucket, so no bytes pass through this process.
    s3Client.copyObject(copyObjectRequest);
  }

  @Override
  public void copyDirectory(CopyDirectoryArgs args) {
    String sourceDirectory = PathUtilityService.appendPrefix(args.getSourceObjectPrefix(), pathPrefix);
    String destinationDirectory = PathUtilityService.appendPrefix(args.getDestinationObjectPrefix(), pathPrefix);
    ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder()
      .bucket(bucketName)
      .prefix(sourceDirectory)
      .build();

    ListObjectsV2Response listObjectsResponse;

    // Each listing returns one page of keys; the loop repeats with the continuation token until
    // isTruncated is false, so directories larger than one page are fully copied.
    do {
      listObjectsResponse = s3Client.listObjectsV2(listObjectsRequest);

      for (S3Object s3Object : listObjectsResponse.contents()) {
        String sourceKey = s3Object.key();
        // Every listed key starts with sourceDirectory, so the substring stays in range. Example:
        // source "p/a/", destination "p/b/", key "p/a/img/x.png" gives suffix "img/x.png" and
        // destination "p/b/img/x.png".
        String destinationKey = destinationDirectory + sourceKey.substring(sourceDirectory.length());

        CopyObjectRequest copyObjectRequest = CopyObjectRequest.builder()
          .sourceBucket(bucketName)
          .sourceKey(sourceKey)
          .destinationBucket(bucketName)
          .destinationKey(destinationKey)
          .build();

        // One request is made per object; a failure partway through leaves the objects already
        // copied in place.
        s3Client.copyObject(copyObjectRequest);
      }

      // The request for the next page carries the token. On the last page the token is absent, but
      // the loop condition stops before the rebuilt request is sent.
      listObjectsRequest = listObjectsRequest.toBuilder()
        .continuationToken(listObjectsResponse.nextContinuationToken())
        .build();

    } while (listObjectsResponse.isTruncated());
  }

  @Override
  public List<String> listObjects(ListObjectArgs args) {
    List<String> objectKeys = new ArrayList<>();
    try {
      ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder()
        .bucket(bucketName)
        .prefix(PathUtilityService.appendPrefix(args.getPrefix(), pathPrefix))
        .build();

      ListObjectsV2Response response;
      do {
        // Same paging as copyDirectory, gathering every page into one list.
        response = s3Client.listObjectsV2(listObjectsRequest);
        for (S3Object s3Object : response.contents()) {
          objectKeys.add(s3Object.key());
        }

        listObjectsRequest = listObjectsRequest.toBuilder()
          .continuationToken(response.nextContinuationToken())
          .build();

      } while (response.isTruncated());

      // Keys are the full stored keys including the prefix, not the keys callers passed in.
      return objectKeys;

    } catch (S3Exception e) {
      // Only S3Exception is wrapped; other SDK client exceptions propagate unchanged.
      throw new RuntimeException("Failed to list objects in bucket: " + bucketName, e);
    }
  }

  @Override
  public Date getLastModifiedDate(GetObjectArgs args) {
    try {
      HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
        .bucket(bucketName)
        .key(PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix))
        .build();

      HeadObjectResponse response = s3Client.headObject(headObjectRequest);
      // lastModified is an Instant, and Date.from keeps millisecond precision.
      return Date.from(response.lastModified());

    } catch (S3Exception e) {
      // A missing object gives null, the same result the GCS backend gives; other errors are
      // rethrown.
      if (e.statusCode() == 404) {
        return null;
      }
      throw e;
    }
  }

  @Override
  public Optional<URL> generatePreSignedURL(PreSignedURLArgs args) {
    String objectKey = PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix);
    // The prefixed key is passed because objectExists does not add the prefix itself.
    if (args.isGenerateIfExists() && !objectExists(objectKey)) {
      log.debug("Object {} does not exist in bucket {}", args.getObjectKey(), bucketName);
      return Optional.empty();
    }

    // Try CloudFront presigned URL first if CloudFront is configured
    if (isCloudFrontConfigured() && args.isUseCdnPresignedUrl()) {
      log.debug("Attempting CloudFront presigned URL generation for object: {}", args.getObjectKey());
      Optional<URL> cloudFrontUrl = tryCloudFrontPresignedUrl(args);
      if (cloudFrontUrl.isPresent()) {
        log.debug("Successfully generated CloudFront presigned URL for object: {}", args.getObjectKey());
        // A CloudFront URL is returned as signed and does not go through AssetProxyService.
        return cloudFrontUrl;
      } else {
        // An empty result, from a null unsigned URL or any exception, falls through to the S3
        // presigning below.
        log.debug("CloudFront presigned URL generation failed, falling back to S3 for object: {}", args.getObjectKey());
      }
    }


    // WRITE and FULL_ACCESS both yield an upload URL, DELETE a delete URL, and READ or any other
    // level a download URL.
    switch (args.getStorageAccessLevel()) {
      case WRITE:
      case FULL_ACCESS:
        return generatePreSignedURLPutRequest(args);
      case DELETE:
        return generatePreSignedURLDeleteRequest(args);
      case READ:
      default:
        return generatePreSignedURLGetRequest(args);
    }
  }

  private Optional<URL> tryCloudFrontPresignedUrl(PreSignedURLArgs args) {
    try {
      // The bare key, without the path prefix, is handed to the CloudFront signer, together with
      // content type and encoding.
      String unsignedUrl = cloudFrontUrlSigner.generateURLToSign(args.getObjectKey(),
        args.getContentType(), args.getContentEncoding());

      if (unsignedUrl == null) {
        return Optional.empty();
      }

      URL baseUrl = new URI(unsignedUrl).toURL();

      // Add cache busting if requested
      URL urlWithCacheBusting = args.isResetCache() ?
        cacheBustingService.addCacheBustingIfNeeded(baseUrl, args) : baseUrl;

      log.debug("Generated CloudFront presigned URL for object: {} {} cache busting",
        args.getObjectKey(), args.isResetCache() ? "with" : "without");

      // Cache busting is applied before signing, so any query parameter it adds is part of the
      // signed URL.
      URL signedUrl = cloudFrontUrlSigner.generatePresignedUrl(urlWithCacheBusting.toString(),
        args.getExpiryTimeInMinutes());

      return Optional.of(signedUrl);

    } catch (Exception e) {
      log.warn("Failed to generate CloudFront presigned URL for object: {}, falling back to S3",
        args.getObjectKey(), e);
      return Optional.empty();
    }
  }

  private Optional<URL> generatePreSignedURLGetRequest(PreSignedURLArgs args) {
    GetObjectRequest objectRequest = GetObjectRequest.builder()
      .bucket(bucketName)
      .key(PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix))
      .responseContentType(args.getContentType())
      .responseContentEncoding(args.getContentEncoding())
      .build();

    // SigV4 pre-signed URLs are valid for at most seven days.
    GetObjectPresignRequest preSignRequest = GetObjectPresignRequest.builder()
      .signatureDuration(Duration.ofMinutes(args.getExpiryTimeInMinutes()))
      .getObjectRequest(objectRequest)
      .build();

    PresignedGetObjectRequest preSignedRequest = preSigner.presignGetObject(preSignRequest);
    log.debug("Generated presigned GET URL: {}", preSignedRequest.url());
    return Optional.ofNullable(AssetProxyService.replaceAssetProxy(preSignedRequest.url(), args, assetProxyConfiguration, cloudFrontUrlSigner));
  }

  private Optional<URL> generatePreSignedURLPutRequest(PreSignedURLArgs args) {
    PutObjectRequest objectRequest = PutObjectRequest.builder()
      .bucket(bucketName)
      .key(PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix))
      .contentType(args.getContentType())
      .contentEncoding(args.getContentEncoding())
      .build();

    // Expiry is given in minutes; for example, 60 gives a URL valid for one hour from signing.
    PutObjectPresignRequest preSignRequest = PutObjectPresignRequest.builder()
      .signatureDuration(Duration.ofMinutes(args.getExpiryTimeInMinutes()))
      .putObjectRequest(objectRequest)
      .build();

    PresignedPutObjectRequest preSignedRequest = preSigner.presignPutObject(preSignRequest);
    log.debug("Generated presigned PUT URL: {}", preSignedRequest.url());
    return Optional.ofNullable(AssetProxyService.replaceAssetProxy(preSignedRequest.url(), args, assetProxyConfiguration, cloudFrontUrlSigner));
  }

  private Optional<URL> generatePreSignedURLDeleteRequest(PreSignedURLArgs args) {
    DeleteObjectRequest objectRequest = DeleteObjectRequest.builder()
      .bucket(bucketName)
      .key(PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix))
      .build();

    DeleteObjectPresignRequest preSignRequest = DeleteObjectPresignRequest.builder()
      .signatureDuration(Duration.ofMinutes(args.getExpiryTimeInMinutes()))
      .deleteObjectRequest(objectRequest)
      .build();

    // A delete request carries no content headers, so only the key and expiry shape the URL.
    PresignedDeleteObjectRequest preSignedRequest = preSigner.presignDeleteObject(preSignRequest);
    // Unlike the GCS backend, the CloudFront signer (possibly null) is passed on to
    // AssetProxyService.
    return Optional.ofNullable(AssetProxyService.replaceAssetProxy(preSignedRequest.url(), args, assetProxyConfiguration, cloudFrontUrlSigner));
  }

  @Override
  public String getBucketName() {
    return bucketName;
  }

  @Override
  public String getPathPrefix() {
    return pathPrefix;
  }

  /**
   * Checks if CloudFront is configured and ready for use.
   *
   * @return true if CloudFront signer is initialized and available
   */
  public boolean isCloudFrontConfigured() {
    return cloudFrontUrlSigner != null;
  }
}
