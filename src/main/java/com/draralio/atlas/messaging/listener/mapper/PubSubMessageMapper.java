/*
 * Converts a Pub/Sub message into the shared Message type, decoding the payload as UTF-8 text and
 * copying each attribute.
 */
package com.draralio.atlas.messaging.listener.mapper;

import com.google.pubsub.v1.PubsubMessage;
import com.draralio.atlas.messaging.listener.response.Message;
import com.draralio.atlas.messaging.listener.response.MessageAttribute;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PubSubMessageMapper {
    private static final Logger log = LogManager.getLogger(PubSubMessageMapper.class);

    public Message mapPubSubMessage(PubsubMessage pubsubMessage) {
        log.debug("Mapping Pub/Sub Message");
        // Payload bytes are decoded as UTF-8; any byte sequence that is not valid UTF-8 does not
        // survive as-is.
        String body = pubsubMessage.getData().toStringUtf8(); // Convert data to string
        Map<String, MessageAttribute> attributes = mapAttributes(pubsubMessage.getAttributesMap());
        return new Message(body, attributes);
    }

    private Map<String, MessageAttribute> mapAttributes(Map<String, String> pubSubAttributes) {
        log.debug("Mapping Pub/Sub Message attributes");
        Map<String, MessageAttribute> attributes = new HashMap<>();
        for (Map.Entry<String, String> entry : pubSubAttributes.entrySet()) {
            String value = entry.getValue();
            // Pub/Sub attributes are plain string pairs, so each is tagged with data type String
            // to match the shape the SQS mapper produces.
            attributes.put(entry.getKey(), new MessageAttribute("String", value));
        }
        return attributes;
    }
}
