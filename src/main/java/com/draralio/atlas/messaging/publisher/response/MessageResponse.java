package com.draralio.atlas.messaging.publisher.response;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MessageResponse {
  private String messageId;
  private int responseCode;
}
