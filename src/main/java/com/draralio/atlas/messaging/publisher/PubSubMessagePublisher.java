/*
 * Publishes one message to a Google Cloud Pub/Sub topic per call, building a new Publisher from
 * the provider's project, topic and credentials each time. The body is sent as UTF-8 bytes with
 * attributes flattened to strings. The returned CompletableFuture is completed from a listener on
 * the Pub/Sub future, and the Publisher is shut down in finally as soon as the publish call
 * returns.
 */
package com.draralio.atlas.messaging.publisher;

import com.google.api.core.ApiFuture;
import com.google.auth.Credentials;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.TopicName;
import com.draralio.atlas.messaging.config.MessagingProviderConfig;
import com.draralio.atlas.messaging.publisher.mapper.PubSubMessageRequestMapper;
import com.draralio.atlas.messaging.publisher.request.MessageRequest;
import com.draralio.atlas.messaging.publisher.response.MessageResponse;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.AllArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class PubSubMessagePublisher implements MessagePublisher {
  private static final Logger log = LogManager.getLogger(PubSubMessagePublisher.class);
  private final MessagingProviderConfig provider;

  @Override
  public CompletableFuture<MessageResponse> publish(MessageRequest request) {
    log.debug("Publishing pub/sub message {}", request);

    CompletableFuture<MessageResponse> future = new CompletableFuture<>();

    TopicName topicName = TopicName.of(
      provider.getPubSub().getProjectId(),
      provider.getPubSub().getTopicId()
    );


    Credentials credentials = provider.getPubSub().getCredentials();

    Publisher publisher = null;
    try {
      // The credentials are captured once, and the lambda serves as a CredentialsProvider that
      // always returns them.
      publisher = Publisher.newBuilder(topicName)
        .setCredentialsProvider(() -> credentials)
        .build();

      ByteString data = ByteString.copyFromUtf8(request.getMessageBody());

      PubsubMessage pubsubMessage = PubsubMessage.newBuilder()
        .setData(data)
        .putAllAttributes(PubSubMessageRequestMapper.mapAttributes(request.getMessageAttributes()))
        .build();

      ApiFuture<String> messageIdFuture = publisher.publish(pubsubMessage);

      // Runnable::run runs the listener on whichever thread completes the Pub/Sub future, and
      // get() inside it does not block because that future is already done.
      messageIdFuture.addListener(() -> {
        try {
          String messageId = messageIdFuture.get();
          // Pub/Sub gives back no status code, so a fixed 200 is reported on every success.
          int responseCode = 200;
          future.complete(new MessageResponse(messageId, responseCode));
        } catch (InterruptedException | ExecutionException e) {
          // A failed publish arrives as an ExecutionException and is handed to the caller's future
          // unchanged.
          future.completeExceptionally(e);
        }
      }, Runnable::run);
    } catch (IOException e) {
      // Only building the Publisher throws IOException here; the error is logged and returned
      // through the future rather than thrown.
      log.error("Failed to publish message {}", e.getMessage(), e);
      future.completeExceptionally(e);
    } finally {
      // Null when building the Publisher failed.
      if (publisher != null) {
        publisher.shutdown();
      }
    }

    // Returned at once and may still be incomplete.
    return future;
  }

}
