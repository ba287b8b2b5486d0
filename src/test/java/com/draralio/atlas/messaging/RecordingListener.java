package com.draralio.atlas.messaging;

import com.draralio.atlas.messaging.listener.MessageListener;
import com.draralio.atlas.messaging.listener.response.Message;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

/**
 * A bean of the test application that listens on both test providers and keeps what it receives.
 * A Pub/Sub body starting with "fail" makes the listener throw the first time it arrives.
 */
@Component
public class RecordingListener {
    static final BlockingQueue<Message> SQS = new LinkedBlockingQueue<>();
    static final BlockingQueue<Message> PUB_SUB = new LinkedBlockingQueue<>();
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    @MessageListener(providerName = "test-sqs")
    public void onSqs(Message message) {
        SQS.add(message);
    }

    @MessageListener(providerName = "${atlas.test.pubsub-provider:test-pubsub}")
    public void onPubSub(Message message) {
        if (message.getBody().startsWith("fail") && FAILED.add(message.getBody())) {
            throw new IllegalStateException("First delivery of " + message.getBody());
        }
        PUB_SUB.add(message);
    }
}
