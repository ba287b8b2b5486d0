/*
 * Builds a file storage service by passing the config's bucket name and path prefix to
 * FileStorageService.
 */
package com.draralio.atlas.storage.builder;

import com.draralio.atlas.storage.config.FileStorageConfig;
import com.draralio.atlas.storage.service.FileStorageService;

public class FileStorageServiceBuilder {
    protected FileStorageService build(FileStorageConfig config){
         return new FileStorageService(config.getBucketName(),config.getPathPrefix());
    }
}
