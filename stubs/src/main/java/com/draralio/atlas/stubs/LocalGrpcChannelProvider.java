/*
 * Stand-in for the Google gRPC endpoints (Pub/Sub, Cloud Scheduler): registered for
 * java.util.ServiceLoader with a priority above netty's, it gives every gRPC channel built in this
 * JVM an in-process channel to one in-process server holding the fake services.
 */
package com.draralio.atlas.stubs;

import io.grpc.ManagedChannelBuilder;
import io.grpc.ManagedChannelProvider;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.inprocess.InProcessSocketAddress;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;

public class LocalGrpcChannelProvider extends ManagedChannelProvider {
    private static final String SERVER_NAME = "atlas-stubs";
    private static Server server;

    private static synchronized ManagedChannelBuilder<?> channel() {
        if (server == null) {
            PubSubStub pubSub = new PubSubStub();
            try {
                server = InProcessServerBuilder.forName(SERVER_NAME)
                    .addService(pubSub.publisher())
                    .addService(pubSub.subscriber())
                    .addService(new SchedulerStub())
                    .build()
                    .start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return InProcessChannelBuilder.forName(SERVER_NAME);
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    protected int priority() {
        return 10;
    }

    /**
     * The name, port and target are ignored, so every channel reaches the one in-process server
     * whatever address it was built for, unlike netty's provider, which connects to the given
     * address.
     */
    @Override
    protected ManagedChannelBuilder<?> builderForAddress(String name, int port) {
        return channel();
    }

    @Override
    protected ManagedChannelBuilder<?> builderForTarget(String target) {
        return channel();
    }

    @Override
    protected Collection<Class<? extends SocketAddress>> getSupportedSocketAddressTypes() {
        return List.of(InProcessSocketAddress.class);
    }
}
