/*
 * Converts an AWS SDK SQS message into the shared Message type, copying the body and each message
 * attribute's data type and string value.
 */
package com.draralio.atlas.messaging.listener.mapper;

import com.draralio.atlas.messaging.listener.response.Message;
import com.draralio.atlas.messaging.listener.response.MessageAttribute;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;

public class SqsMessageMapper {
    private static final Logger log = LogManager.getLogger(SqsMessageMapper.class);

    public Message mapSqsMessage(software.amazon.awssdk.services.sqs.model.Message message) {
        log.debug("Mapping SQS Message");
        String body = message.body();
        // The SDK returns an empty map when a message has no attributes, which yields an empty
        // attribute map here.
        Map<String, MessageAttribute> attributes = mapAttributes(message.messageAttributes());
        return new Message(body, attributes);
    }

    private Map<String, MessageAttribute> mapAttributes(Map<String, MessageAttributeValue> messageAttributes) {
        log.debug("Mapping SQS Message attributes");
        Map<String, MessageAttribute> attributes = new HashMap<>();
        for (Map.Entry<String, MessageAttributeValue> entry : messageAttributes.entrySet()) {
            MessageAttributeValue value = entry.getValue();
            // Only stringValue is copied; for Binary attributes that value is null and binaryValue
            // is not carried over.
            attributes.put(entry.getKey(), new MessageAttribute(value.dataType(), value.stringValue()));
        }
        return attributes;
    }
}
