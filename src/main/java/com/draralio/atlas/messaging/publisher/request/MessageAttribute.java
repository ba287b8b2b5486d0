package com.draralio.atlas.messaging.publisher.request;

import lombok.Builder;
import lombok.Data;

/**
 * dataType is an SQS data type such as "String" or "Number"; Pub/Sub sends only the value.
 */
@Data
@Builder
public class MessageAttribute {
  private String dataType;
  private String value;
}
