package com.draralio.atlas.messaging;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.draralio.atlas.AtlasTestApplication;
import com.draralio.atlas.messaging.beans.SqsClientBeanConfiguration;
import com.draralio.atlas.messaging.config.AtlasMessagingConfig;
import com.draralio.atlas.messaging.config.MessagingProviderConfig;
import com.draralio.atlas.messaging.config.PubSubMessagingConfig;
import com.draralio.atlas.messaging.config.SQSMessagingConfig;
import com.draralio.atlas.messaging.enums.MessagingMode;
import com.draralio.atlas.messaging.listener.MessageListener;
import com.draralio.atlas.messaging.listener.MessageListenerInitializer;
import com.draralio.atlas.messaging.listener.PubSubListenerRegistry;
import com.draralio.atlas.messaging.listener.SqsMessageListenerRegistry;
import com.draralio.atlas.messaging.listener.mapper.PubSubMessageMapper;
import com.draralio.atlas.messaging.listener.mapper.SqsMessageMapper;
import com.draralio.atlas.messaging.listener.response.Message;
import com.draralio.atlas.messaging.publisher.MessagePublisherBuilder;
import com.draralio.atlas.messaging.publisher.SqsMessagePublisher;
import com.draralio.atlas.messaging.publisher.mapper.PubSubMessageRequestMapper;
import com.draralio.atlas.messaging.publisher.mapper.SqsMessageRequestMapper;
import com.draralio.atlas.messaging.publisher.request.MessageAttribute;
import com.draralio.atlas.messaging.publisher.request.MessageRequest;
import com.draralio.atlas.messaging.publisher.response.MessageResponse;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;
import com.jashmore.sqs.spring.client.SqsAsyncClientProvider;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.stereotype.Component;
import org.springframework.test.context.ActiveProfiles;

import software.amazon.awssdk.services.sqs.model.SendMessageRequest;

@SpringBootTest(classes = AtlasTestApplication.class)
@ActiveProfiles("messaging")
class MessagingTest {

    @Autowired
    private MessagePublisherBuilder publisherBuilder;

    private static MessageRequest request(String body) {
        return MessageRequest.builder().messageBody(body).messageGroupId("group")
            .messageDeduplicationId(UUID.randomUUID().toString())
            .messageAttributes(Map.of("kind", MessageAttribute.builder().dataType("String").value("greeting").build()))
            .build();
    }

    private static void assertPublishedAndReceived(MessageResponse response, BlockingQueue<Message> received,
                                                   String body) throws Exception {
        assertThat(response.getMessageId()).isNotBlank();
        assertThat(response.getResponseCode()).isEqualTo(200);
        Message message = received.poll(30, TimeUnit.SECONDS);
        assertThat(message).isNotNull();
        assertThat(message.getBody()).isEqualTo(body);
        assertThat(message.getAttributes().get("kind").getValue()).isEqualTo("greeting");
    }

    @Test
    void sqsMessageReachesTheListener() throws Exception {
        MessageResponse response = publisherBuilder.build("test-sqs").publish(request("hello sqs")).get(30, TimeUnit.SECONDS);
        assertPublishedAndReceived(response, RecordingListener.SQS, "hello sqs");
    }

    @Test
    void pubSubMessageReachesTheListener() throws Exception {
        MessageResponse response = publisherBuilder.build("test-pubsub").publish(request("hello pubsub")).get(30, TimeUnit.SECONDS);
        assertPublishedAndReceived(response, RecordingListener.PUB_SUB, "hello pubsub");
    }

    @Test
    void pubSubMessageIsDeliveredAgainAfterTheListenerThrows() throws Exception {
        MessageResponse response = publisherBuilder.build("test-pubsub").publish(request("fail once")).get(30, TimeUnit.SECONDS);
        assertPublishedAndReceived(response, RecordingListener.PUB_SUB, "fail once");
    }

    @Test
    void attributesAreMappedBothWays() {
        assertThat(SqsMessageRequestMapper.map("queue", MessageRequest.builder().messageBody("b").build())
            .messageAttributes()).isEmpty();
        assertThat(PubSubMessageRequestMapper.mapAttributes(null)).isEmpty();

        SendMessageRequest send = SqsMessageRequestMapper.map("queue", MessageRequest.builder().messageBody("b")
            .messageAttributes(Map.of("count", MessageAttribute.builder().dataType("Number").value("3").build())).build());
        Message fromSqs = new SqsMessageMapper().mapSqsMessage(software.amazon.awssdk.services.sqs.model.Message.builder()
            .body("b").messageAttributes(send.messageAttributes()).build());
        assertThat(fromSqs.getAttributes().get("count").getDataType()).isEqualTo("Number");
        Message fromPubSub = new PubSubMessageMapper().mapPubSubMessage(PubsubMessage.newBuilder()
            .setData(ByteString.copyFromUtf8("b")).putAttributes("count", "3").build());
        assertThat(fromPubSub.getAttributes().get("count").getDataType()).isEqualTo("String");
    }

    private static MessagingProviderConfig provider(String name, MessagingMode type, boolean sqsListener, boolean pubSubListener) {
        MessagingProviderConfig provider = new MessagingProviderConfig();
        provider.setName(name);
        provider.setType(type);
        provider.setSqs(new SQSMessagingConfig());
        provider.getSqs().setEnableListener(sqsListener);
        provider.getSqs().setRegion("us-east-1");
        provider.getSqs().setEndpoint("http://127.0.0.1:1");
        provider.getSqs().setAccessKey("test");
        provider.getSqs().setSecretKey("test");
        provider.setPubSub(new PubSubMessagingConfig());
        provider.getPubSub().setEnableListener(pubSubListener);
        return provider;
    }

    private static AtlasMessagingConfig config(MessagingProviderConfig... providers) {
        AtlasMessagingConfig config = new AtlasMessagingConfig();
        config.setProviders(List.of(providers));
        return config;
    }

    @Test
    void unknownProviderAndMissingSqsClientPublishNothing() {
        assertThat(publisherBuilder.build("nope")).isNull();
        assertThat(new MessagePublisherBuilder(config(provider("both", MessagingMode.ALL, false, false)), Optional.empty())
            .build("both")).isNull();
        MessagingProviderConfig sqs = provider("no-client", MessagingMode.SQS, false, false);
        assertThat(new SqsMessagePublisher(sqs, Optional.empty()).publish(request("x"))).isNull();
        assertThat(new SqsMessagePublisher(sqs, Optional.of(mock(SqsAsyncClientProvider.class))).publish(request("x"))).isNull();
    }

    private static void initialize(AtlasMessagingConfig config, SqsMessageListenerRegistry sqs,
                                   PubSubListenerRegistry pubSub) {
        ApplicationContext context = mock(ApplicationContext.class);
        when(context.getBeansWithAnnotation(Component.class)).thenReturn(Map.of("listener", new RecordingListener()));
        MockEnvironment environment = new MockEnvironment().withProperty("atlas.test.pubsub-provider", "both");
        new MessageListenerInitializer(context, config, environment, sqs, pubSub).onApplicationEvent(mock(
            org.springframework.boot.context.event.ApplicationReadyEvent.class));
    }

    @Test
    void listenerRegistrationFollowsTheProviderType() throws Exception {
        SqsMessageListenerRegistry sqs = mock(SqsMessageListenerRegistry.class);
        PubSubListenerRegistry pubSub = mock(PubSubListenerRegistry.class);
        initialize(config(provider("both", MessagingMode.ALL, false, false)), sqs, pubSub);
        verify(sqs, never()).registerListener(any(), any(), any());
        verify(pubSub, never()).registerListener(any(), any(), any());

        AtlasMessagingConfig all = config(provider("both", MessagingMode.ALL, true, true));
        assertThat(all.isSqsListenerEnabled()).isTrue();
        assertThat(all.isPubSubListenerEnabled()).isTrue();
        assertThat(new SqsClientBeanConfiguration(all).sqsAsyncClientProvider().getClient("both")).isPresent();
        initialize(all, sqs, pubSub);
        Method onPubSub = RecordingListener.class.getMethod("onPubSub", Message.class);
        verify(sqs).registerListener(any(RecordingListener.class), org.mockito.ArgumentMatchers.eq(onPubSub), any());
        verify(pubSub).registerListener(any(RecordingListener.class), org.mockito.ArgumentMatchers.eq(onPubSub), any());
    }
}
