/*
 * Picks and creates a publisher for a named provider. The provider's config is looked up by name,
 * and its type decides between an SQS or a Pub/Sub publisher.
 */
package com.draralio.atlas.messaging.publisher;

import com.jashmore.sqs.spring.client.SqsAsyncClientProvider;
import com.draralio.atlas.messaging.config.AtlasMessagingConfig;
import com.draralio.atlas.messaging.config.MessagingProviderConfig;
import com.draralio.atlas.messaging.enums.MessagingMode;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Data
public class MessagePublisherBuilder {
  private final AtlasMessagingConfig atlasMessagingConfig;
  /**
   * Passed unchanged to SQS publishers, which check whether it is empty only when they publish.
   */
  private final Optional<SqsAsyncClientProvider> sqsAsyncClientProvider;

  public MessagePublisher build(String providerName) {
    MessagingProviderConfig provider = atlasMessagingConfig.getProvider(providerName);
    // An unknown provider name gives null rather than an exception, so callers must check for
    // null.
    if (provider == null) {
      return null;
    }
    if (provider.getType() == MessagingMode.SQS) {
      return new SqsMessagePublisher(provider, sqsAsyncClientProvider);
    }
    if (provider.getType() == MessagingMode.PUB_SUB) {
      return new PubSubMessagePublisher(provider);
    }
    // Any mode other than SQS or PUB_SUB also gives null.
    return null;
  }
}
