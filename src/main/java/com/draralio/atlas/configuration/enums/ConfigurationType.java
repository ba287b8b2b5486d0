package com.draralio.atlas.configuration.enums;

/**
 * Types of configuration sources supported by the Atlas configuration abstraction.
 *
 * SSM: AWS Systems Manager Parameter Store - hierarchical parameter storage
 * SECRET_MANAGER: AWS Secrets Manager - encrypted secret storage
 * KEY_VAULT: Azure Key Vault - secrets, keys, and certificate storage
 * FILE: Local file-based configuration
 */
public enum ConfigurationType {
    /**
     * Reordering the constants changes their ordinal() values, and switches or comparisons that
     * rely on ordinals would change with them.
     */
    SSM,
    SECRET_MANAGER,
    KEY_VAULT,
    FILE
}
