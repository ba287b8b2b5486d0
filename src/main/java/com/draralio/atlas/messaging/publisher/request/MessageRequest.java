/*
 * Carries a message body, optional group and deduplication ids, and named attributes to either
 * publisher through the generated builder.
 */
package com.draralio.atlas.messaging.publisher.request;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MessageRequest {
  private String messageBody;
  private String messageGroupId;
  private String messageDeduplicationId;
  private Map<String, MessageAttribute> messageAttributes;
}
