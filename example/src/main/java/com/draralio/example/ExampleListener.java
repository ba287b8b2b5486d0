package com.draralio.example;

import com.draralio.atlas.messaging.listener.MessageListener;
import com.draralio.atlas.messaging.listener.response.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Logs every message that reaches the example's SQS and Pub/Sub providers.
 */
@Component
public class ExampleListener {
    private static final Logger log = LogManager.getLogger(ExampleListener.class);
    private final CountDownLatch received = new CountDownLatch(2);

    @MessageListener(providerName = "example-sqs")
    public void onSqsMessage(Message message) {
        log.info("Received from example-sqs: {} {}", message.getBody(), message.getAttributes());
        received.countDown();
    }

    @MessageListener(providerName = "example-pubsub")
    public void onPubSubMessage(Message message) {
        log.info("Received from example-pubsub: {} {}", message.getBody(), message.getAttributes());
        received.countDown();
    }

    public boolean awaitMessages(long seconds) throws InterruptedException {
        return received.await(seconds, TimeUnit.SECONDS);
    }
}
