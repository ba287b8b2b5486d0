package com.draralio.atlas;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.draralio.atlas.messaging.listener.MessageListenerInitializer;
import com.draralio.atlas.messaging.publisher.MessagePublisherBuilder;
import com.draralio.atlas.scheduler.builder.SchedulerServiceBuilder;
import com.draralio.atlas.storage.builder.StorageServiceBuilder;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = AtlasTestApplication.class)
class AtlasContextTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void startsWithNoProviderConfigured() {
        assertNotNull(context.getBean(StorageServiceBuilder.class));
        assertNotNull(context.getBean(MessagePublisherBuilder.class));
        assertNotNull(context.getBean(MessageListenerInitializer.class));
        assertNotNull(context.getBean(SchedulerServiceBuilder.class));
    }
}
