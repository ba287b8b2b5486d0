/*
 * Binds the provider list found under the atlas.messaging properties. It derives the SQS-capable
 * and Pub/Sub-capable subsets, using each provider type's capability checks, and reports whether
 * any listener of each kind is enabled. A provider whose type allows both modes appears in both
 * subsets.
 */
package com.draralio.atlas.messaging.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "atlas.messaging")
public class AtlasMessagingConfig {

  List<MessagingProviderConfig> providers;

  /**
   * Returns an empty mutable list when nothing is configured, otherwise an unmodifiable list of
   * the providers that can use SQS (types SQS and ALL).
   */
  public List<MessagingProviderConfig> getSqsProviders() {
    if(providers == null || providers.isEmpty()) {
      return new ArrayList<>();
    }
    return providers.stream()
            .filter(item -> item.getType().canEnableSqsMode())
            .toList();
  }

  public List<MessagingProviderConfig> getPubSubProviders() {
    // Mirrors getSqsProviders, filtering on the Pub/Sub capability instead.
    if(providers == null || providers.isEmpty()) {
      return new ArrayList<>();
    }
    return providers.stream()
            .filter(item -> item.getType().canEnablePubSubMode())
            .toList();
  }

  /**
   * Returns true only when neither an SQS listener nor a Pub/Sub listener is enabled.
   */
  public boolean skipListenerRegistration() {
    return !isSqsListenerEnabled() && !isPubSubListenerEnabled();
  }

  public boolean isSqsListenerEnabled() {
    // Each SQS-capable provider must have an sqs section, since getSqs() is dereferenced for every
    // one.
    return !getSqsProviders().stream().filter(item -> item.getSqs().isEnableListener()).toList().isEmpty();
  }

  public boolean isPubSubListenerEnabled(){
    return !getPubSubProviders().stream().filter(item -> item.getPubSub().isEnableListener()).toList().isEmpty();
  }

  public MessagingProviderConfig getProvider(String providerName) {
    if(providers == null || providers.isEmpty()) {
      return null;
    }
    // Matching is exact and case-sensitive, and the first match wins among duplicates. Null is
    // returned when nothing matches or nothing is configured.
    return providers.stream().filter(item -> item.getName().equals(providerName)).findFirst().orElse(null);
  }
}
