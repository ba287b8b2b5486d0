package com.draralio.example;

import com.draralio.atlas.messaging.publisher.MessagePublisherBuilder;
import com.draralio.atlas.messaging.publisher.request.MessageRequest;
import com.draralio.atlas.messaging.publisher.response.MessageResponse;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts a context with the Atlas services configured in application.yml, publishes one message to
 * each messaging provider, waits for the listeners to log them, then ends.
 */
@SpringBootApplication(scanBasePackages = {"com.draralio.atlas", "com.draralio.example"})
public class ExampleApplication {
    private static final Logger log = LogManager.getLogger(ExampleApplication.class);

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        MessagePublisherBuilder publishers = context.getBean(MessagePublisherBuilder.class);
        for (String provider : List.of("example-sqs", "example-pubsub")) {
            MessageResponse response = publishers.build(provider).publish(MessageRequest.builder()
                .messageBody("Hello from " + provider)
                .messageGroupId("example")
                .messageDeduplicationId(UUID.randomUUID().toString())
                .build()).get(30, TimeUnit.SECONDS);
            log.info("Published to {}: {}", provider, response);
        }
        boolean received = context.getBean(ExampleListener.class).awaitMessages(30);
        System.exit(SpringApplication.exit(context, () -> received ? 0 : 1));
    }
}
