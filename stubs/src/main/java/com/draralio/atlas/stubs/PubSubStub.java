/*
 * Stand-in for Google Cloud Pub/Sub, served by LocalGrpcChannelProvider. A message published to
 * projects/P/topics/T is kept, under a new id, for the subscription projects/P/subscriptions/T
 * until it is acknowledged; a deadline of 0 seconds (a nack) delivers it again.
 */
package com.draralio.atlas.stubs;

import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.PublishRequest;
import com.google.pubsub.v1.PublishResponse;
import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.StreamingPullRequest;
import com.google.pubsub.v1.StreamingPullResponse;
import com.google.pubsub.v1.SubscriberGrpc;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PubSubStub {
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, BlockingQueue<PubsubMessage>> pending = new ConcurrentHashMap<>();
    /** Delivered and not yet acknowledged, by ack id: the subscription and the message. */
    private final Map<String, Map.Entry<String, PubsubMessage>> outstanding = new ConcurrentHashMap<>();

    private BlockingQueue<PubsubMessage> queue(String subscription) {
        return pending.computeIfAbsent(subscription, name -> new LinkedBlockingQueue<>());
    }

    private void removeAcknowledged(List<String> ackIds) {
        ackIds.forEach(outstanding::remove);
    }

    /**
     * A deadline other than 0 is ignored and no deadline ever runs out, so an unacknowledged
     * message is delivered again only after a nack, unlike Pub/Sub, which redelivers once the ack
     * deadline passes.
     */
    private void modifyDeadline(List<String> ackIds, int seconds) {
        if (seconds == 0) {
            for (String ackId : ackIds) {
                Map.Entry<String, PubsubMessage> delivered = outstanding.remove(ackId);
                if (delivered != null) {
                    queue(delivered.getKey()).add(delivered.getValue());
                }
            }
        }
    }

    PublisherGrpc.PublisherImplBase publisher() {
        return new PublisherGrpc.PublisherImplBase() {
            @Override
            public void publish(PublishRequest request, StreamObserver<PublishResponse> response) {
                // Only the subscription with the topic's own last name gets the message, and any
                // topic is accepted, unlike Pub/Sub, which delivers to every subscription attached
                // to the topic and answers NOT_FOUND for a topic that does not exist.
                String subscription = request.getTopic().replace("/topics/", "/subscriptions/");
                Instant now = Instant.now();
                PublishResponse.Builder result = PublishResponse.newBuilder();
                for (PubsubMessage message : request.getMessagesList()) {
                    String id = String.valueOf(ids.incrementAndGet());
                    queue(subscription).add(message.toBuilder().setMessageId(id)
                        .setPublishTime(Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()))
                        .build());
                    result.addMessageIds(id);
                }
                response.onNext(result.build());
                response.onCompleted();
            }
        };
    }

    SubscriberGrpc.SubscriberImplBase subscriber() {
        return new SubscriberGrpc.SubscriberImplBase() {
            @Override
            public StreamObserver<StreamingPullRequest> streamingPull(StreamObserver<StreamingPullResponse> response) {
                ServerCallStreamObserver<StreamingPullResponse> stream = (ServerCallStreamObserver<StreamingPullResponse>) response;
                return new StreamObserver<>() {
                    @Override
                    public void onNext(StreamingPullRequest request) {
                        if (!request.getSubscription().isEmpty()) {
                            Thread delivery = new Thread(() -> deliver(request.getSubscription(), stream), "pubsub-stub-delivery");
                            delivery.setDaemon(true);
                            delivery.start();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onCompleted() {
                        response.onCompleted();
                    }
                };
            }

            @Override
            public void acknowledge(AcknowledgeRequest request, StreamObserver<Empty> response) {
                removeAcknowledged(request.getAckIdsList());
                response.onNext(Empty.getDefaultInstance());
                response.onCompleted();
            }

            @Override
            public void modifyAckDeadline(ModifyAckDeadlineRequest request, StreamObserver<Empty> response) {
                modifyDeadline(request.getAckIdsList(), request.getAckDeadlineSeconds());
                response.onNext(Empty.getDefaultInstance());
                response.onCompleted();
            }
        };
    }

    private void deliver(String subscription, ServerCallStreamObserver<StreamingPullResponse> stream) {
        BlockingQueue<PubsubMessage> queue = queue(subscription);
        try {
            while (!stream.isCancelled()) {
                PubsubMessage message = queue.poll(100, TimeUnit.MILLISECONDS);
                if (message == null) {
                    continue;
                }
                String ackId = subscription + "#" + ids.incrementAndGet();
                outstanding.put(ackId, Map.entry(subscription, message));
                synchronized (stream) {
                    stream.onNext(StreamingPullResponse.newBuilder()
                        .addReceivedMessages(ReceivedMessage.newBuilder().setAckId(ackId).setMessage(message))
                        .build());
                }
            }
        } catch (InterruptedException | RuntimeException e) {
            Thread.currentThread().interrupt();
        }
    }
}
