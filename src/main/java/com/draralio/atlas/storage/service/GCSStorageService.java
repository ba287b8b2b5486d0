/*
 * Stores, reads, copies, lists and signs objects in one Google Cloud Storage bucket, under a path
 * prefix fixed at construction. Every method that takes a caller key runs it through
 * PathUtilityService.appendPrefix before building a BlobId, so callers never see or pass the
 * prefix. Reads and copies go straight to the Storage client, and copies block until the server
 * finishes. Pre-signed URLs use V4 signing, and AssetProxyService decides the URL that is
 * returned.
 */
package com.draralio.atlas.storage.service;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.CopyWriter;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.draralio.atlas.asset_proxy.config.AssetProxyConfiguration;
import com.draralio.atlas.storage.args.CopyDirectoryArgs;
import com.draralio.atlas.storage.args.CopyObjectArgs;
import com.draralio.atlas.storage.args.DeleteObjectArgs;
import com.draralio.atlas.storage.args.GetObjectArgs;
import com.draralio.atlas.storage.args.ListObjectArgs;
import com.draralio.atlas.storage.args.PreSignedURLArgs;
import com.draralio.atlas.storage.args.PutObjectArgs;
import com.draralio.atlas.storage.utility.AssetProxyService;
import com.draralio.atlas.storage.utility.PathUtilityService;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSStorageService implements StorageService {

  private static final Logger log = LogManager.getLogger(GCSStorageService.class);
  private final Storage storage;
  private final String bucketName;
  private final String pathPrefix;
  private final AssetProxyConfiguration assetProxyConfiguration;

  public GCSStorageService(Storage storage, String bucketName, String pathPrefix, AssetProxyConfiguration assetProxyConfiguration) {
    this.storage = storage;
    this.bucketName = bucketName;
    this.pathPrefix = pathPrefix;
    this.assetProxyConfiguration = assetProxyConfiguration;
  }

  @Override
  public boolean bucketExists(){
    // storage.get answers null for a missing bucket, so existence is a null check and needs no
    // exception handling.
    return storage.get(bucketName) != null;
  }

  @Override
  public boolean objectExists(String objectKey) {
    // The prefix is added here, so callers pass the bare key; generatePreSignedURL relies on this
    // and passes the unprefixed key.
    return storage.get(BlobId.of(bucketName, PathUtilityService.appendPrefix(objectKey, pathPrefix))) != null;
  }

  @Override
  public void putObject(PutObjectArgs args) {
    InputStream inputStream = args.getInputStream();
    try {
      // A file, when set, takes precedence over any stream in args. Only the stream opened here is
      // closed in the finally block; a stream supplied by the caller is left open for the caller
      // to close.
      if (args.getFile() != null) {
        inputStream = new FileInputStream(args.getFile());
      }
      BlobId blobId = BlobId.of(bucketName, PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix));
      // No content type is set on the BlobInfo, so the upload carries only what createFrom sends
      // by default.
      BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
      storage.createFrom(blobInfo, inputStream);
    } catch (IOException e) {
      // An IOException is rethrown as an unchecked exception, so the caller sees that nothing was
      // stored.
      log.error("Failed to put object {}", e.getMessage(), e);
      throw new RuntimeException("Failed to put object " + args.getObjectKey(), e);
    } finally {
      if(args.getFile() != null){
        IOUtils.closeQuietly(inputStream);
      }
    }
  }

  @Override
  public InputStream getObject(GetObjectArgs args){
    BlobId blobId = BlobId.of(bucketName, PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix));
    Blob blob = storage.get(blobId);
    // getContent reads the whole object into memory before wrapping it, so heap use grows with
    // object size; a missing object yields null rather than an exception.
    return blob != null ? new ByteArrayInputStream(blob.getContent()) : null;
  }

  @Override
  public void deleteObject(DeleteObjectArgs args) {
    BlobId blobId = BlobId.of(bucketName, PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix));
    storage.delete(blobId);
  }

  @Override
  public void copyObject(CopyObjectArgs args) {
    BlobId sourceBlobId = BlobId.of(bucketName, PathUtilityService.appendPrefix(args.getSourceObjectKey(), pathPrefix));
    BlobId destBlobId = BlobId.of(bucketName, PathUtilityService.appendPrefix(args.getDestinationObjectKey(), pathPrefix));

    Blob sourceBlob = storage.get(sourceBlobId);

    if (sourceBlob != null) {
      // copyTo starts a server-side copy, and getResult blocks until it completes, so the method
      // returns only after the destination object exists.
      CopyWriter copyWriter = sourceBlob.copyTo(destBlobId);
      copyWriter.getResult();
    } else {
      // A missing source is reported as a 404 StorageException instead of being ignored, unlike
      // deleteObject.
      throw new StorageException(404, "Source object does not exist");
    }
  }

  @Override
  public void copyDirectory(CopyDirectoryArgs args) {
    String sourceDirectory = PathUtilityService.appendPrefix(args.getSourceObjectPrefix(), pathPrefix);
    String destDirectory = PathUtilityService.appendPrefix(args.getDestinationObjectPrefix(), pathPrefix);

    // iterateAll below fetches further pages as needed, so every blob under the prefix is visited,
    // not only the first page.
    Page<Blob> blobs = storage.list(bucketName, Storage.BlobListOption.prefix(sourceDirectory));

    for (Blob blob : blobs.iterateAll()) {
      String sourceObjectName = blob.getName();
      // With source "p/a/" and destination "p/b/", the name "p/a/img/x.png" becomes
      // "p/b/img/x.png"; replaceFirst reads the source prefix as a regular expression.
      String destObjectName = sourceObjectName.replaceFirst(sourceDirectory, destDirectory);

      BlobId destBlobId = BlobId.of(bucketName, destObjectName);
      // Copies run one after another; if one fails, earlier copies stay in place and later ones
      // are not made.
      blob.copyTo(destBlobId).getResult();
    }
  }

  @Override
  public List<String> listObjects(ListObjectArgs args) {
    List<String> objectNames = new ArrayList<>();
    try {
      String prefix = PathUtilityService.appendPrefix(args.getPrefix(), pathPrefix);
      Storage.BlobListOption prefixOption = Storage.BlobListOption.prefix(prefix);

      Iterable<Blob> blobs = storage.list(bucketName, prefixOption).iterateAll();

      for (Blob blob : blobs) {
        // Names are returned as stored, with the path prefix, not as the keys callers passed in.
        objectNames.add(blob.getName());
      }
      return objectNames;
    } catch (StorageException e) {
      throw new RuntimeException("Failed to list objects in bucket: " + bucketName, e);
    }
  }

  @Override
  public Date getLastModifiedDate(GetObjectArgs args) {
    BlobId blobId = BlobId.of(bucketName, PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix));
    Blob blob = storage.get(blobId);

    if (blob != null) {
      OffsetDateTime updateTime = blob.getUpdateTimeOffsetDateTime();
      // Only whole seconds are kept: an update at 12.750 s after the epoch gives a Date of 12000
      // ms. A blob without an update time yields null.
      return updateTime != null ? new Date(updateTime.toEpochSecond() * 1000) : null;
    }

    return null;
  }

  @Override
  public Optional<URL> generatePreSignedURL(PreSignedURLArgs args) {
    String objectKey = PathUtilityService.appendPrefix(args.getObjectKey(), pathPrefix);
    // The bare key is passed because objectExists adds the prefix itself.
    if (args.isGenerateIfExists() && !objectExists(args.getObjectKey())) {
      log.debug("Object {} does not exist in bucket {}", args.getObjectKey(), bucketName);
      return Optional.empty();
    }

    String contentType = args.getContentType() != null ? args.getContentType() : "application/octet-stream";

    // withContentType in the signing options makes this content type part of the signature, so the
    // client's Content-Type header must equal it (octet-stream when args give none).
    BlobInfo blobInfo = BlobInfo.newBuilder(bucketName, objectKey)
      .setContentType(contentType)
      .setContentEncoding(args.getContentEncoding())
      .build();

    // V4 signing accepts at most seven days.
    URL url = storage.signUrl(
      blobInfo,
      args.getExpiryTimeInMinutes(),
      TimeUnit.MINUTES,
      Storage.SignUrlOption.httpMethod(args.getGCSHttpMethod()),
      Storage.SignUrlOption.withContentType(),
      Storage.SignUrlOption.withV4Signature()
    );
    // No CloudFront signer exists for this backend, so null is passed; ofNullable turns a null
    // result into an empty Optional.
    return Optional.ofNullable(AssetProxyService.replaceAssetProxy(url, args, assetProxyConfiguration, null));
  }

  @Override
  public String getBucketName() {
    return bucketName;
  }

  @Override
  public String getPathPrefix() {
    return pathPrefix;
  }
}
