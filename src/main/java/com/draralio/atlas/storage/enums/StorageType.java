/*
 * Storage backends: S3, GCS, Azure and the local file system.
 */
package com.draralio.atlas.storage.enums;

public enum StorageType {
    S3,
    GCS,
    AZURE,
    FILE
}
