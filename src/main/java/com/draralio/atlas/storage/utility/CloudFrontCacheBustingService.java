package com.draralio.atlas.storage.utility;

import com.draralio.atlas.storage.args.PreSignedURLArgs;

import java.net.URI;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Adds the object's last-modified time to a CloudFront URL, so that a changed object gets a new
 * URL and a fresh cache entry.
 */
public class CloudFrontCacheBustingService {
  private static final Logger log = LogManager.getLogger(CloudFrontCacheBustingService.class);

  private final S3Client s3Client;
  private final String bucketName;
  private final String pathPrefix;

  public CloudFrontCacheBustingService(S3Client s3Client, String bucketName, String pathPrefix) {
    this.s3Client = s3Client;
    this.bucketName = bucketName;
    this.pathPrefix = pathPrefix;
  }

  /**
   * Gives the URL with v=&lt;last modified, epoch milliseconds&gt; added; a missing object leaves
   * it unchanged.
   */
  public URL addCacheBustingIfNeeded(URL url, PreSignedURLArgs args) throws Exception {
    long lastModified;
    try {
      lastModified = s3Client.headObject(HeadObjectRequest.builder()
        .bucket(bucketName)
        .key(PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix))
        .build()).lastModified().toEpochMilli();
    } catch (S3Exception e) {
      if (e.statusCode() == 404) {
        log.debug("Object {} not found, no cache busting", args.getObjectKey());
        return url;
      }
      throw e;
    }
    String separator = url.getQuery() == null ? "?" : "&";
    return new URI(url + separator + "v=" + lastModified).toURL();
  }
}
