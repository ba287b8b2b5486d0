package com.draralio.atlas.storage.service;

import com.draralio.atlas.storage.args.CopyDirectoryArgs;
import com.draralio.atlas.storage.args.CopyObjectArgs;
import com.draralio.atlas.storage.args.DeleteObjectArgs;
import com.draralio.atlas.storage.args.GetObjectArgs;
import com.draralio.atlas.storage.args.ListObjectArgs;
import com.draralio.atlas.storage.args.PreSignedURLArgs;
import com.draralio.atlas.storage.args.PutObjectArgs;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * One storage provider's bucket. Obtained by provider name from StorageServiceBuilder.
 */
public interface StorageService {

  boolean bucketExists();

  boolean objectExists(String objectKey);

  void putObject(PutObjectArgs args);

  InputStream getObject(GetObjectArgs args);

  void deleteObject(DeleteObjectArgs args);

  void copyObject(CopyObjectArgs args);

  void copyDirectory(CopyDirectoryArgs args);

  List<String> listObjects(ListObjectArgs args);

  Date getLastModifiedDate(GetObjectArgs args);

  Optional<URL> generatePreSignedURL(PreSignedURLArgs args);

  String getBucketName();

  String getPathPrefix();
}
