/*
 * Implements StorageService with fixed return values and no storage access: existence checks give
 * false, getObject and getLastModifiedDate give null, listObjects an empty list,
 * generatePreSignedURL an empty Optional, and bucket name and path prefix empty strings.
 * putObject, deleteObject, copyObject and copyDirectory return without doing anything, so callers
 * see neither an exception nor an effect.
 */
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

public class AzureStorageService implements StorageService {
    @Override
    public boolean bucketExists() {
        // Returns false whatever the configuration, so a caller that checks the bucket first
        // treats it as absent.
        return false;
    }

    @Override
    public boolean objectExists(String objectName) {
        return false;
    }

    @Override
    public void putObject(PutObjectArgs args) {

    }

    @Override
    public InputStream getObject(GetObjectArgs args) {
        return null;
    }

    @Override
    public void deleteObject(DeleteObjectArgs args) {

    }

    @Override
    public void copyObject(CopyObjectArgs args) {

    }

    @Override
    public void copyDirectory(CopyDirectoryArgs args) {

    }

    @Override
    public List<String> listObjects(ListObjectArgs args) {
        return List.of();
    }

    @Override
    public Date getLastModifiedDate(GetObjectArgs args) {
        return null;
    }

    @Override
    public Optional<URL> generatePreSignedURL(PreSignedURLArgs args) {
        return Optional.empty();
    }

    @Override
    public String getBucketName() {
        return "";
    }

    @Override
    public String getPathPrefix() {
        return "";
    }
}
