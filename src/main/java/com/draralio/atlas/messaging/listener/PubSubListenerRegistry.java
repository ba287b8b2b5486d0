/*
 * Subscribes a bean method to a Google Pub/Sub subscription. Each registerListener call builds its
 * own Subscriber and blocks until it is running. The Subscriber maps every received PubsubMessage
 * into the shared Message type and invokes the method reflectively. A successful call is acked and
 * any failure is nacked. A JVM shutdown hook is added for each subscriber to stop it.
 */
package com.draralio.atlas.messaging.listener;

import com.google.api.gax.core.ExecutorProvider;
import com.google.api.gax.core.InstantiatingExecutorProvider;
import com.google.auth.Credentials;
import com.google.cloud.pubsub.v1.AckReplyConsumer;
import com.google.cloud.pubsub.v1.Subscriber;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.PubsubMessage;
import com.draralio.atlas.messaging.config.MessagingProviderConfig;
import com.draralio.atlas.messaging.config.PubSubMessagingConfig;
import com.draralio.atlas.messaging.listener.mapper.PubSubMessageMapper;
import com.draralio.atlas.messaging.listener.response.Message;

import java.lang.reflect.Method;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.threeten.bp.Duration;

@Component
@RequiredArgsConstructor
public class PubSubListenerRegistry {
    private static final Logger log = LogManager.getLogger(PubSubListenerRegistry.class);
    private final Environment environment;

    public void registerListener(Object bean, Method method, MessagingProviderConfig provider){
        PubSubMessagingConfig config = provider.getPubSub();
        Credentials credentials = config.getCredentials();
        // Both IDs may contain Environment placeholders, which are resolved here before the fully
        // qualified subscription name is built.
        String subscriptionId = environment.resolvePlaceholders(config.getSubscriptionId());
        String projectId = environment.resolvePlaceholders(config.getProjectId());
        ProjectSubscriptionName subscriptionName =
                ProjectSubscriptionName.of(projectId, subscriptionId);
        // concurrencyLevel sets the executor thread count that runs the receiver and
        // parallelPullCount the number of streaming pulls. The timeout becomes the longest total
        // time the client keeps extending a message's ack deadline; for example, 300 gives a
        // handler up to five minutes.
        int concurrencyLevel = config.getConcurrencyLevel();
        int parallelPullCount = config.getParallelPullCount();
        int messageVisibilityTimeoutInSeconds = config.getMessageVisibilityTimeoutInSeconds();

        // Configure custom ExecutorProvider for concurrency
        ExecutorProvider executorProvider =
                InstantiatingExecutorProvider.newBuilder()
                        .setExecutorThreadCount(concurrencyLevel)
                        .build();
        // Create the Subscriber
        Subscriber subscriber =
                Subscriber.newBuilder(
                                subscriptionName,
                                (PubsubMessage message, AckReplyConsumer consumer) -> {
                                    try {
                                        // A new mapper is created for each message; it holds no
                                        // per-instance state.
                                        Message customMessage = new PubSubMessageMapper().mapPubSubMessage(message);
                                        invokeListenerMethod(bean, method, customMessage);
                                        // The ack is sent only after the listener call returns. A
                                        // mapping or listener failure nacks the message, so Pub/Sub
                                        // redelivers it.
                                        consumer.ack(); // Acknowledge the message
                                    } catch (Exception e) {
                                        // This catches mapping errors and the RuntimeException
                                        // rethrown by invokeListenerMethod, so a failed call is
                                        // logged both there and here.
                                        log.error("Error processing message: {}", e.getMessage(), e);
                                        consumer.nack();
                                    }
                                })
                        .setCredentialsProvider(() -> credentials)
                        .setExecutorProvider(executorProvider)
                        .setMaxAckExtensionPeriod(Duration.ofSeconds(messageVisibilityTimeoutInSeconds))
                        .setParallelPullCount(parallelPullCount)
                        .build();

        // Start the subscriber
        subscriber.startAsync().awaitRunning();

        // Ensure the subscriber shuts down gracefully
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // stopAsync begins shutdown without waiting for it to finish.
            log.info("Shutting down Pub/Sub subscriber");
            subscriber.stopAsync();
        }));
    }

    private void invokeListenerMethod(Object bean, Method method, Message message) {
        try {
            // The listener must take one parameter that accepts a Message; a wrong signature or an
            // inaccessible method fails here, which leads to a nack and redelivery.
            method.invoke(bean, message);
        } catch (Exception e) {
            log.error("Failed to invoke Pub/Sub listener: {}", e.getMessage(), e);
            // The listener's own exception arrives wrapped in InvocationTargetException and is
            // kept as the cause.
            throw new RuntimeException("Failed to invoke Pub/Sub listener", e);
        }
    }
}
