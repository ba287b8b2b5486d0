/*
 * Stand-in for Google Cloud Storage: registered for java.util.ServiceLoader, it gives every
 * StorageOptions built without an explicit RPC factory the in-memory storage of google-cloud-nio's
 * testing package, so objects live in this JVM only. Its buckets are the comma-separated names in
 * ATLAS_GCS_BUCKETS: a lookup of any other bucket finds none.
 */
package com.draralio.atlas.stubs;

import com.google.api.services.storage.model.Bucket;
import com.google.cloud.ServiceRpc;
import com.google.cloud.storage.StorageOptions;
import com.google.cloud.storage.contrib.nio.testing.LocalStorageHelper;
import com.google.cloud.storage.spi.StorageRpcFactory;
import com.google.cloud.storage.spi.v1.StorageRpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;

public class LocalStorageRpcFactory implements StorageRpcFactory {
    private static final List<String> BUCKETS = List.of(System.getenv().getOrDefault("ATLAS_GCS_BUCKETS", "").split(","));

    private final LocalStorageHelper.FakeStorageRpcFactory storage = new LocalStorageHelper.FakeStorageRpcFactory();

    @Override
    public ServiceRpc create(StorageOptions options) {
        ServiceRpc fake = storage.create(options);
        return (ServiceRpc) Proxy.newProxyInstance(StorageRpc.class.getClassLoader(), new Class<?>[] {StorageRpc.class},
            (proxy, method, args) -> {
                if (method.getName().equals("get") && args[0] instanceof Bucket bucket) {
                    return BUCKETS.contains(bucket.getName()) ? new Bucket().setName(bucket.getName()) : null;
                }
                try {
                    return method.invoke(fake, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }
}
