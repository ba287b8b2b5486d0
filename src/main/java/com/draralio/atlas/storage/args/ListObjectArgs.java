/*
 * Mutable, Lombok-built value holding a key prefix and two boolean options.
 */
package com.draralio.atlas.storage.args;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class ListObjectArgs {
    /**
     * The builder and setter reject null with NullPointerException, so the prefix is always set.
     */
    @NonNull
    private String prefix;
    /**
     * Both flags default to false when the builder leaves them unset.
     */
    private boolean useAssetProxy;
    private boolean useCdnPresignedUrl;
}
