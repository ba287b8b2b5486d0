package com.draralio.atlas.messaging.listener.response;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MessageAttribute {
  private String dataType;
  private String value;
}
