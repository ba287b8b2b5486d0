package com.draralio.atlas.messaging.config;

import com.draralio.atlas.messaging.enums.MessagingMode;

import lombok.Data;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
public class MessagingProviderConfig {

  private String name;
  private MessagingMode type;
  private SQSMessagingConfig sqs;
  private PubSubMessagingConfig pubSub;
}
