/*
 * Stand-in for Google Cloud Storage: registered for java.util.ServiceLoader, it gives every
 * StorageOptions built without an explicit RPC factory the in-memory storage of google-cloud-nio's
 * testing package, so objects live in this JVM only. It knows no buckets.
 */
package com.draralio.atlas.stubs;

import com.google.cloud.ServiceRpc;
import com.google.cloud.storage.StorageOptions;
import com.google.cloud.storage.contrib.nio.testing.LocalStorageHelper;
import com.google.cloud.storage.spi.StorageRpcFactory;

public class LocalStorageRpcFactory implements StorageRpcFactory {
    private final LocalStorageHelper.FakeStorageRpcFactory storage = new LocalStorageHelper.FakeStorageRpcFactory();

    @Override
    public ServiceRpc create(StorageOptions options) {
        return storage.create(options);
    }
}
