package com.draralio.atlas.messaging;

import com.draralio.atlas.messaging.listener.MessageListener;
import com.draralio.atlas.messaging.listener.response.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

/**
 * A bean of the test application that listens on both test providers and keeps what it receives.
 */
@Component
public class RecordingListener {
    static final BlockingQueue<Message> SQS = new LinkedBlockingQueue<>();
    static final BlockingQueue<Message> PUB_SUB = new LinkedBlockingQueue<>();

    @MessageListener(providerName = "test-sqs")
    public void onSqs(Message message) {
        SQS.add(message);
    }

    @MessageListener(providerName = "${atlas.test.pubsub-provider:test-pubsub}")
    public void onPubSub(Message message) {
        PUB_SUB.add(message);
    }
}
