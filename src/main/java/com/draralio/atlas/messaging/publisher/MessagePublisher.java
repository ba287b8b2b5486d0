/*
 * Defines one asynchronous operation that turns a MessageRequest into a future MessageResponse;
 * the SQS and Pub/Sub publishers implement it.
 */
package com.draralio.atlas.messaging.publisher;

import com.draralio.atlas.messaging.publisher.request.MessageRequest;
import com.draralio.atlas.messaging.publisher.response.MessageResponse;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
public interface MessagePublisher {
  CompletableFuture<MessageResponse> publish(MessageRequest messageRequest);

}
