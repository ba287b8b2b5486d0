/*
 * Attaches a bean method to an SQS FIFO queue through a FifoMessageListenerContainer, one
 * container per registerListener call. Each received SQS message is converted to the shared
 * Message type and passed to the method reflectively. The message is acknowledged only when that
 * call returns without throwing. A shutdown hook stops the container when the JVM exits.
 */
package com.draralio.atlas.messaging.listener;

import com.jashmore.sqs.QueueProperties;
import com.jashmore.sqs.spring.client.SqsAsyncClientProvider;
import com.jashmore.sqs.container.fifo.FifoMessageListenerContainer;
import com.jashmore.sqs.container.fifo.FifoMessageListenerContainerProperties;
import com.jashmore.sqs.container.fifo.ImmutableFifoMessageListenerContainerProperties;
import com.jashmore.sqs.processor.LambdaMessageProcessor;
import com.jashmore.sqs.processor.argument.Acknowledge;
import com.draralio.atlas.messaging.config.MessagingProviderConfig;
import com.draralio.atlas.messaging.config.SQSMessagingConfig;
import com.draralio.atlas.messaging.listener.mapper.SqsMessageMapper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import com.draralio.atlas.messaging.listener.response.Message;

@Component
@RequiredArgsConstructor
public class SqsMessageListenerRegistry {
    private static final Logger log = LogManager.getLogger(SqsMessageListenerRegistry.class);
    /**
     * Optional so the registry can be built when no SQS client provider bean exists.
     */
    private final Optional<SqsAsyncClientProvider> sqsAsyncClientProvider;

    public void registerListener(Object bean, Method method, MessagingProviderConfig provider) {
        // Without a client provider, or without a client registered under the provider config's
        // name, the method is skipped silently.
        if (sqsAsyncClientProvider.isEmpty()) {
            return; // no sqs client configured.
        }

        Optional<SqsAsyncClient> client = sqsAsyncClientProvider.get().getClient(provider.getName());
        if (client.isEmpty()) {
            return;
        }

        SqsAsyncClient sqsAsyncClient = client.get();
        SQSMessagingConfig sqsProvider = provider.getSqs();
        String queueUrl = sqsProvider.getQueueUrl();
        String identifier = sqsProvider.getIdentifier();
        int concurrencyLevel = sqsProvider.getConcurrencyLevel();
        int messageVisibilityTimeoutInSeconds = sqsProvider.getMessageVisibilityTimeoutInSeconds();
        int maximumCachedMessageGroups = sqsProvider.getMaximumCachedMessageGroups();
        int maximumMessagesInMessageGroup = sqsProvider.getMaximumMessagesInMessageGroup();
        QueueProperties queueProperties = QueueProperties.builder()
                .queueUrl(queueUrl)
                .build();
        // The visibility timeout sets how long a received message stays hidden from other
        // consumers before SQS makes it available again; concurrencyLevel and the two group limits
        // are passed to the FIFO container unchanged.
        FifoMessageListenerContainerProperties containerProperties = ImmutableFifoMessageListenerContainerProperties.builder()
                .concurrencyLevel(concurrencyLevel)
                .messageVisibilityTimeout(Duration.ofSeconds(messageVisibilityTimeoutInSeconds))
                .maximumMessagesInMessageGroup(maximumMessagesInMessageGroup)
                .maximumCachedMessageGroups(maximumCachedMessageGroups).build();
        FifoMessageListenerContainer container = new FifoMessageListenerContainer(identifier, queueProperties,
                sqsAsyncClient,
                () -> new LambdaMessageProcessor(sqsAsyncClient, queueProperties, (message, acknowledge) -> {
                    invokeListenerMethod(bean, method, new SqsMessageMapper().mapSqsMessage(message), acknowledge);
                }), containerProperties);
        container.start();
        Runtime.getRuntime().addShutdownHook(new Thread(container::stop));
    }

    private void invokeListenerMethod(Object bean, Method method, Message message, Acknowledge acknowledge) {
        try {
            method.invoke(bean, message);
            // Reached only if the listener returned; if it threw, no acknowledgement is sent, so
            // the message becomes visible again after the visibility timeout and is received
            // again.
            acknowledge.acknowledgeSuccessful();
        } catch (Exception e) {
            // The exception is logged and swallowed, so the processor sees a normal return.
            log.error("Failed to invoke sqs listener {}", e.getMessage(), e);
        }
    }

}
