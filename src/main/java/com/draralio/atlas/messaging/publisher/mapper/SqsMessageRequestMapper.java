/*
 * Converts a MessageRequest into an AWS SDK SendMessageRequest for a given queue URL. It copies
 * the body, group id, deduplication id and attributes, and each attribute keeps its data type
 * while being sent as a string value.
 */
package com.draralio.atlas.messaging.publisher.mapper;

import com.draralio.atlas.messaging.publisher.request.MessageAttribute;
import com.draralio.atlas.messaging.publisher.request.MessageRequest;

import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;

public class SqsMessageRequestMapper {

  public static SendMessageRequest map(String queueUrl, MessageRequest messageRequest) {
    // Group and deduplication ids are copied as given, even when null; SQS uses them for FIFO
    // queues.
    SendMessageRequest.Builder sendRequestBuilder = SendMessageRequest.builder()
      .queueUrl(queueUrl)
      .messageBody(messageRequest.getMessageBody())
      .messageGroupId(messageRequest.getMessageGroupId())
      .messageDeduplicationId(messageRequest.getMessageDeduplicationId())
      .messageAttributes(mapAttributes(messageRequest.getMessageAttributes()));
    return sendRequestBuilder.build();
  }

  private static Map<String, MessageAttributeValue> mapAttributes(Map<String, MessageAttribute> messageAttributes) {
    Map<String, MessageAttributeValue> attributes = new HashMap<>();
    // Null or empty input gives an empty map, so the builder never receives null attributes.
    if (messageAttributes == null || messageAttributes.isEmpty()) {
      return attributes;
    }
    for (Map.Entry<String, MessageAttribute> entry : messageAttributes.entrySet()) {
      String attributeName = entry.getKey();
      MessageAttribute attribute = entry.getValue();
      MessageAttributeValue attributeValue = MessageAttributeValue.builder()
        .dataType(attribute.getDataType())
        .stringValue(attribute.getValue())
        .build();
      attributes.put(attributeName, attributeValue);
    }
    return attributes;
  }
}
