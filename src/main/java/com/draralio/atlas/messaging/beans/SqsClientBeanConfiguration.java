/*
 * Builds the Spring beans an SQS listener library needs, from the injected AtlasMessagingConfig.
 * sqsAsyncClientProvider makes one SqsAsyncClient per SQS-capable provider and keys it by provider
 * name. createSqsAsyncClient and getCredentialsProvider set each client's region, endpoint and
 * credentials. A second bean turns listener auto-start on or off.
 */
package com.draralio.atlas.messaging.beans;

import com.google.common.collect.ImmutableMap;
import com.jashmore.sqs.spring.client.DefaultSqsAsyncClientProvider;
import com.jashmore.sqs.spring.client.SqsAsyncClientProvider;
import com.jashmore.sqs.spring.container.DefaultMessageListenerContainerCoordinatorProperties;
import com.jashmore.sqs.spring.container.StaticDefaultMessageListenerContainerCoordinatorProperties;
import com.draralio.atlas.messaging.config.AtlasMessagingConfig;
import com.draralio.atlas.messaging.config.MessagingProviderConfig;
import com.draralio.atlas.messaging.config.SQSMessagingConfig;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import software.amazon.awssdk.services.sqs.SqsAsyncClientBuilder;

@RequiredArgsConstructor
@Configuration
public class SqsClientBeanConfiguration {
	private static final Logger log = LogManager.getLogger(SqsClientBeanConfiguration.class);

  private final AtlasMessagingConfig atlasMessagingConfig;

  	@Bean
  	public SqsAsyncClientProvider sqsAsyncClientProvider() {
  		List<MessagingProviderConfig> sqsProviders = atlasMessagingConfig.getSqsProviders();

  		// With no SQS-capable providers, an empty client map is still wrapped and returned, so the
  		// provider bean exists even when nothing is configured.
  		if (sqsProviders.isEmpty()) {
  			log.debug("Sqs providers is empty");
  			return new DefaultSqsAsyncClientProvider(ImmutableMap.of());
  		}
  		log.debug("Found {} sqs providers", sqsProviders.size());

  		// Collectors.toMap throws IllegalStateException if two SQS-capable providers share a name.
  		// Provider names must therefore be unique among SQS-capable providers.
  		Map<String, SqsAsyncClient> clients = sqsProviders.stream()
  			.collect(Collectors.toMap(
  				MessagingProviderConfig::getName,
  				sqsProvider -> createSqsAsyncClient(sqsProvider.getSqs())
  			));

  		// ImmutableMap.copyOf makes the name-to-client map handed to the library unmodifiable.
  		return new DefaultSqsAsyncClientProvider(ImmutableMap.copyOf(clients));
  	}

  private SqsAsyncClient createSqsAsyncClient(SQSMessagingConfig sqs) {
    // Region and endpoint both come from config. URI.create throws on a null or malformed
    // endpoint, so every SQS provider needs an endpoint set.
    SqsAsyncClientBuilder builder = SqsAsyncClient.builder()
        .region(Region.of(sqs.getRegion()))
        .endpointOverride(URI.create(sqs.getEndpoint()));
    AwsCredentialsProvider credentialsProvider = getCredentialsProvider(sqs);
    if (credentialsProvider != null) {
      builder.credentialsProvider(credentialsProvider);
    }
    return builder.build();
  }

  private AwsCredentialsProvider getCredentialsProvider(SQSMessagingConfig config) {
    // Static keys are used only when both the access key and the secret key are present. If either
    // one is missing, the other is ignored.
    if (config.getAccessKey() != null && config.getSecretKey() != null) {
      AwsBasicCredentials credentials = AwsBasicCredentials.create(config.getAccessKey(), config.getSecretKey());
      return StaticCredentialsProvider.create(credentials);
    }
    // Fall back to default credentials provider chain
    return DefaultCredentialsProvider.create();
  }

  /**
   * Containers auto-start when at least one SQS-capable provider enables its listener. For
   * example, two SQS providers with enableListener false and true give true.
   */
  @Bean
  DefaultMessageListenerContainerCoordinatorProperties springMessageListenerContainerCoordinatorProperties() {
    return StaticDefaultMessageListenerContainerCoordinatorProperties.builder()
        .isAutoStartContainersEnabled(atlasMessagingConfig.isSqsListenerEnabled())
        .build();
  }
}
