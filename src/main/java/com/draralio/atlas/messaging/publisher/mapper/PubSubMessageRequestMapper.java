/*
 * Flattens typed attributes into the plain string map that Pub/Sub accepts, dropping each data
 * type.
 */
package com.draralio.atlas.messaging.publisher.mapper;

import com.draralio.atlas.messaging.publisher.request.MessageAttribute;

import java.util.HashMap;
import java.util.Map;

public class PubSubMessageRequestMapper {
  public static Map<String, String> mapAttributes(Map<String, MessageAttribute> messageAttributes) {
    Map<String, String> attributes = new HashMap<>();
    // Null or empty input gives an empty mutable map, never null.
    if (messageAttributes == null || messageAttributes.isEmpty()) {
      return attributes;
    }
    for (Map.Entry<String, MessageAttribute> entry : messageAttributes.entrySet()) {
      String attributeName = entry.getKey();
      // Each entry value must be non-null, since its value is read directly.
      String attributeValue = entry.getValue().getValue();
      attributes.put(attributeName, attributeValue);
    }
    return attributes;
  }
}
