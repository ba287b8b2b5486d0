/*
 * Sends one message to an SQS queue using a client looked up by the provider's name. The SDK
 * response is mapped into a MessageResponse holding the message id and the HTTP status code.
 */
package com.draralio.atlas.messaging.publisher;

import com.jashmore.sqs.spring.client.SqsAsyncClientProvider;
import com.draralio.atlas.messaging.config.MessagingProviderConfig;
import com.draralio.atlas.messaging.publisher.mapper.SqsMessageRequestMapper;
import com.draralio.atlas.messaging.publisher.request.MessageRequest;
import com.draralio.atlas.messaging.publisher.response.MessageResponse;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;

@Component
@AllArgsConstructor
public class SqsMessagePublisher implements MessagePublisher {

  private final MessagingProviderConfig provider;
  private final Optional<SqsAsyncClientProvider> sqsAsyncClientProvider;

  @Override
  public CompletableFuture<MessageResponse> publish(MessageRequest messageRequest) {
    // Gives null, not a failed future, when no client provider was injected or it holds no client
    // for this provider name, so callers must check for null before chaining.
    if (sqsAsyncClientProvider.isEmpty()) {
      return null;
    }
    Optional<SqsAsyncClient> client = sqsAsyncClientProvider.get().getClient(provider.getName());
    if (client.isEmpty()) {
      return null;
    }
    SqsAsyncClient sqsAsyncClient = client.get();
    // The target queue comes from the provider config, not from the request.
    String queueUrl = provider.getSqs().getQueueUrl();
    SendMessageRequest sendMessageRequest = SqsMessageRequestMapper.map(queueUrl, messageRequest);
    CompletableFuture<SendMessageResponse> future = sqsAsyncClient.sendMessage(sendMessageRequest);
    // thenApply keeps the call non-blocking, and an SDK failure reaches the caller as an
    // exceptionally completed future.
    return future.thenApply(response -> new MessageResponse(
      response.messageId(),
      response.sdkHttpResponse().statusCode()
    ));
  }
}
