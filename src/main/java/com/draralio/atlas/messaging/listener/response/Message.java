package com.draralio.atlas.messaging.listener.response;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A received message as a @MessageListener method gets it, whichever transport carried it.
 */
@Data
@AllArgsConstructor
public class Message {
  private String body;
  private Map<String, MessageAttribute> attributes;
}
