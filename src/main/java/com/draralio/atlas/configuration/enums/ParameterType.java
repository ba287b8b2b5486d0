package com.draralio.atlas.configuration.enums;

/**
 * Types of configuration parameters supported across different providers.
 *
 * STRING: Plain text parameter
 * SECURE_STRING: Encrypted parameter (SSM SecureString, Secrets Manager, Key Vault)
 * STRING_LIST: Comma-separated list of strings
 */
public enum ParameterType {
    /**
     * File-based configs always report STRING. The three SSM types map one-to-one onto these.
     */
    STRING,
    SECURE_STRING,
    STRING_LIST
}
