/*
 * Stores objects as files on local disk, treating bucketName as a base directory and pathPrefix as
 * a leading path joined to every object key. Each key-based operation goes through
 * resolveObjectPath, which builds the file path and rejects keys that normalize outside the base
 * directory. Writes, copies and deletes use Apache Commons IO, reads hand back a FileInputStream,
 * and listing walks the directory tree. Pre-signed URLs carry no signature: they are the base URL,
 * the prefixed key and content query parameters.
 */
package com.draralio.atlas.storage.service;

import com.draralio.atlas.storage.args.CopyDirectoryArgs;
import com.draralio.atlas.storage.args.CopyObjectArgs;
import com.draralio.atlas.storage.args.DeleteObjectArgs;
import com.draralio.atlas.storage.args.GetObjectArgs;
import com.draralio.atlas.storage.args.ListObjectArgs;
import com.draralio.atlas.storage.args.PreSignedURLArgs;
import com.draralio.atlas.storage.args.PutObjectArgs;
import com.draralio.atlas.storage.constants.Header;
import com.draralio.atlas.storage.utility.PathUtilityService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class FileStorageService implements StorageService {
  private static final Logger log = LogManager.getLogger(FileStorageService.class);

  /**
   * Base directory path; a relative value is resolved against the process working directory when
   * paths are made absolute.
   */
  private final String bucketName;
  /**
   * Joined in front of each key by PathUtilityService.appendPrefix before the path is built.
   */
  private final String pathPrefix;

  public FileStorageService(String bucketName, String pathPrefix) {
    this.bucketName = bucketName;
    this.pathPrefix = pathPrefix;
  }

  @Override
  public boolean bucketExists() {
    File directory = new File(this.bucketName); // Filename refers to the directory path here

    // Checks only the base directory; pathPrefix is not considered.
    return directory.exists() && directory.isDirectory();
  }

  @Override
  public boolean objectExists(String objectKey) {
    Path filePath = resolveObjectPath(objectKey);

    // Also true when the key names a directory, because Files.exists does not check the kind of
    // file.
    return Files.exists(filePath);
  }

  @Override
  public void putObject(PutObjectArgs args) {
    // The IllegalArgumentException from resolveObjectPath is not caught here. An IOException is
    // rethrown as an unchecked exception.
    try {
      Path targetPath =
          resolveObjectPath(args.getObjectKey());

      // A supplied File wins over the input stream. Both Commons IO copies create missing parent
      // directories, and copyInputStreamToFile closes the stream.
      if (args.getFile() != null) {
        FileUtils.copyFile(args.getFile(), targetPath.toFile());
      } else {
        FileUtils.copyInputStreamToFile(args.getInputStream(), targetPath.toFile());
      }
    } catch (IOException e) {
      log.error("Failed to put object {}", e.getMessage(), e);
      throw new RuntimeException("Failed to put object " + args.getObjectKey(), e);
    }
  }

  @Override
  public InputStream getObject(GetObjectArgs args) {
    // resolveObjectPath runs outside the try, so a key that escapes the base directory throws
    // instead of returning null.
    Path filePath = resolveObjectPath(args.getObjectKey());

    try {
      // A missing file or a directory gives null rather than an exception; on success the caller
      // owns the stream and must close it.
      if(Files.exists(filePath) && Files.isRegularFile(filePath)) {
        return new FileInputStream(filePath.toFile());
      } else {
        log.error("File {} does not exist or is not a regular file.", filePath);
        return null;
      }
    } catch (IOException e){
      log.error("Failed to retrieve the file: {}", filePath, e);
      return null;
    }
  }

  @Override
  public void deleteObject(DeleteObjectArgs args) {
    Path filePath = resolveObjectPath(args.getObjectKey());
    // deleteQuietly swallows failures and, if the key names a directory, removes it with all its
    // contents.
    FileUtils.deleteQuietly(filePath.toFile());
  }

  @Override
  public void copyObject(CopyObjectArgs args) {
    Path sourcePath = resolveObjectPath(args.getSourceObjectKey());
    Path destPath = resolveObjectPath(args.getDestinationObjectKey());

    File destinationFile = new File(destPath.toAbsolutePath().toString());
    try {

      // createNewFile needs the destination's parent directory, so missing directories are made
      // first.
      if (!destinationFile.exists()) {
        FileUtils.forceMkdirParent(destinationFile);
        boolean isCreated = destinationFile.createNewFile();
        log.debug("Created destination file to copy: {}", isCreated);
      }

        // copyFile overwrites whatever content the destination already has.
        FileUtils.copyFile(new File(sourcePath.toAbsolutePath().toString()), destinationFile);
    } catch (IOException e){
      log.error("Failed to copy the file {}", sourcePath, e);
      // Copy failures are rethrown as unchecked exceptions.
      throw new RuntimeException("Failed to copy the file " + sourcePath, e);
    }
  }

  @Override
  public void copyDirectory(CopyDirectoryArgs args) {
    Path sourcePath = resolveObjectPath(args.getSourceObjectPrefix());
    Path destPath = resolveObjectPath(args.getDestinationObjectPrefix());

    File sourceFile = sourcePath.toFile();
    File destinationFile = destPath.toFile();

    try {
      // A missing or non-directory source is skipped without notice; an existing destination is
      // merged into, with same-named files overwritten.
      if (sourceFile.isDirectory()){
        FileUtils.copyDirectory(sourceFile, destinationFile);
        log.debug("Copied directory from {} to {}", sourcePath, destPath);
      }
    } catch (IOException e){
      log.error("Failed to copy from {} to {}", sourcePath, destPath, e);
      throw new RuntimeException("Failed to copy from " + sourcePath + " to " + destPath, e);
    }
  }

  @Override
  public List<String> listObjects(ListObjectArgs args) {
    List<String> objectNames = new ArrayList<>();

    Path directoryPath = resolveObjectPath(args.getPrefix());
    log.debug("Listing objects in directory {}", directoryPath);

    if (Files.exists(directoryPath) && Files.isDirectory(directoryPath)) {
      // Files.walk recurses into subdirectories and includes the start directory itself, which the
      // regular-file check below drops.
      try (Stream<Path> filesStream = Files.walk(directoryPath)) {
        filesStream.forEach(path -> {
          log.debug("Processing object {}", path);
          if (!Files.isRegularFile(path)) {
            log.debug("Skipping non-regular file {}", path);
            return;
          }

          // Each name is the file's path relative to the listed directory, joined back to the
          // caller's prefix rather than pathPrefix, so results come back in the key form the other
          // methods accept.
          objectNames.add(PathUtilityService.appendPrefix(directoryPath.relativize(path).toString(), args.getPrefix()));
        });
      } catch (IOException e) {
        // The names gathered before the failure, possibly none, are still returned.
        log.error("Failed to list objects in directory {}: {}", directoryPath, e.getMessage(), e);
      }
    } else {
      // A missing prefix directory yields an empty list, not an error.
      log.warn("Directory {} does not exist or is not a directory.", directoryPath);
    }

    log.debug("Found {} in {}", objectNames, directoryPath);

    return objectNames;
  }

  @Override
  public Date getLastModifiedDate(GetObjectArgs args) {
    try {
      // Only IOException is caught, so a missing file gives null while a key outside the base
      // directory throws IllegalArgumentException.
      Path path = resolveObjectPath(args.getObjectKey());
      BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
      FileTime lastModifiedTime = attributes.lastModifiedTime();
      return new Date(lastModifiedTime.toMillis());
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }

    return null;
  }

  @Override
  public Optional<URL> generatePreSignedURL(PreSignedURLArgs args) {

    String objectKey = args.getObjectKey();
    // With generateIfExists false, the URL is built whether or not the file exists.
    if(args.isGenerateIfExists() && ! this.objectExists(objectKey)){
      log.debug("File {} does not exist.", objectKey);
      return Optional.empty();
    }

    // The key with pathPrefix goes into the URL. For example, key "reports/a.html" with prefix
    // "tenant" becomes baseUrl + "/tenant/reports/a.html?Content-Type=…".
    String prefixedKey = PathUtilityService.appendPrefix(args.getObjectKey(), this.pathPrefix);
    Path filePath = Path.of(this.bucketName, prefixedKey);
    // The prefixed key becomes the URL path and getQueryParams supplies the query; encode()
    // percent-encodes both.
    UriComponents uriComponents = UriComponentsBuilder
        .fromUriString(prefixedKey)
        .queryParams(getQueryParams(args))
        .build()
        .encode();
    URI uri;

    try {
       // A base URL that does not parse as a URI ends in an empty Optional instead of an
       // exception.
       uri = new URI(args.getBaseUrl() + "/" + uriComponents);
       return Optional.of(replaceAssetProxy(uri.toURL(), args));
    } catch (URISyntaxException | MalformedURLException e) {
      log.error("Failed to create pre-signed url: {}", filePath, e);
      return Optional.empty();
    }
  }

  @Override
  public String getBucketName() {
    return this.bucketName;
  }

  @Override
  public String getPathPrefix() {
    return pathPrefix;
  }

  private Path resolveObjectPath(String objectKey) {
    // Comparing normalized absolute paths catches .. segments: bucket data with combined key
    // t/../../x normalizes outside data, so the call throws. Path.startsWith matches whole name
    // elements, so data2 does not count as inside data.
    Path basePath = Path.of(this.bucketName).toAbsolutePath().normalize();
    Path filePath = Path.of(this.bucketName, PathUtilityService.appendPrefix(objectKey, this.pathPrefix));
    if (!filePath.toAbsolutePath().normalize().startsWith(basePath)) {
      throw new IllegalArgumentException("Object key resolves outside the storage directory: " + objectKey);
    }
    return filePath;
  }

  private MultiValueMap<String, String>  getQueryParams(PreSignedURLArgs args){
    // The caller's parameters come first, in their order, followed by the content headers added
    // below.
    MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>(args.getQueryParams());

    // Content-Type defaults to application/octet-stream when the args leave it null.
    queryParams.add(Header.CONTENT_TYPE, Objects.requireNonNullElse(args.getContentType(), ContentType.APPLICATION_OCTET_STREAM.getMimeType()));

    Optional.ofNullable(args.getContentEncoding()).ifPresent(encoding -> queryParams.add(Header.CONTENT_ENCODING, encoding));

    return queryParams;
  }

  private URL replaceAssetProxy(URL originalUrl, PreSignedURLArgs args) {
    // The asset-proxy flag is only logged; the URL is returned unchanged.
    if(args.isUseAssetProxy()){
      log.info("Use Asset Proxy Flag Is Set. Asset Proxy Is Not supported In File Storage Service");
    }

    return originalUrl;
  }
}
