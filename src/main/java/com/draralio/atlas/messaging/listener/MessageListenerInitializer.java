/*
 * Once the application is ready, scans Spring component beans for methods marked with
 * MessageListener and hands each one to the SQS registry, the Pub/Sub registry, or both. The
 * provider named on the annotation is resolved through Environment placeholders and looked up in
 * AtlasMessagingConfig. Its MessagingMode and per-transport enableListener flags decide which
 * registries receive the bean and method. Registration runs inside the ApplicationReadyEvent
 * handling, so it finishes before that handling returns.
 */
package com.draralio.atlas.messaging.listener;

import com.draralio.atlas.messaging.config.AtlasMessagingConfig;
import com.draralio.atlas.messaging.config.MessagingProviderConfig;

import java.lang.reflect.Method;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class MessageListenerInitializer implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger log = LogManager.getLogger(MessageListenerInitializer.class);
    private final ApplicationContext applicationContext;
    private final AtlasMessagingConfig messagingConfig;
    private final Environment environment;
    private final SqsMessageListenerRegistry sqsMessageListenerRegistry;
    private final PubSubListenerRegistry pubSubListenerRegistry;

    @Override
    public void onApplicationEvent(@NonNull ApplicationReadyEvent event) {
        // A config-level switch turns off all listener registration, which leaves every annotated
        // method unsubscribed.
        if (messagingConfig.skipListenerRegistration()) {
            return;
        }
        log.debug("Starting Message listener registration");
        long startTime = System.currentTimeMillis();
        // Lookup by Component also matches beans whose stereotype, such as Service, is
        // meta-annotated with it.
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(Component.class);
        for (Object bean : beans.values()) {
            Class<?> clazz = bean.getClass();
            // Only methods declared on the bean's runtime class are scanned; inherited methods are
            // not.
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(MessageListener.class)) {
                    MessageListener annotation = method.getAnnotation(MessageListener.class);
                    String providerName = environment.resolvePlaceholders(annotation.providerName());
                    MessagingProviderConfig provider = messagingConfig.getProvider(providerName);
                    // An unknown provider name skips the method without a log entry.
                    if (provider != null) {
                        // The mode check runs first, so getSqs() is only consulted for SQS or ALL
                        // providers; an ALL provider with both flags on gets the same method
                        // registered with both transports.
                        if (provider.getType().canEnableSqsMode() && provider.getSqs().isEnableListener()) {
                            sqsMessageListenerRegistry.registerListener(bean, method, provider);
                        }
                        if (provider.getType().canEnablePubSubMode() && provider.getPubSub().isEnableListener()) {
                            pubSubListenerRegistry.registerListener(bean, method, provider);
                        }
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        log.info("Message listener registration completed in {} ms", (endTime - startTime));
    }
}
