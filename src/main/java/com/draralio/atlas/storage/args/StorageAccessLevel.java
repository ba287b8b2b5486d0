/*
 * Access levels a pre-signed URL can grant, each mapped to an HTTP verb.
 */
package com.draralio.atlas.storage.args;

public enum StorageAccessLevel {
    WRITE,
    FULL_ACCESS,
    DELETE,
    READ
}
