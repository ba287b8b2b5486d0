/*
 * Names the transports a provider may use; ALL passes both the SQS and Pub/Sub checks.
 */
package com.draralio.atlas.messaging.enums;

public enum MessagingMode {
    SQS,
    PUB_SUB,
    ALL;

    public boolean canEnableSqsMode(){
        return this == SQS || this == ALL;
    }
    public boolean canEnablePubSubMode(){
        return this == PUB_SUB || this == ALL;
    }
}
