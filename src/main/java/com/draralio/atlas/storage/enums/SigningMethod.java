/*
 * Signing methods; KEY_GROUP is the only value defined.
 */
package com.draralio.atlas.storage.enums;

public enum SigningMethod {
    KEY_GROUP
}
