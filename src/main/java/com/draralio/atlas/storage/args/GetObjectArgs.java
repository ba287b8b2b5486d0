/*
 * Mutable, Lombok-built value holding an object key and two boolean options.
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
public class GetObjectArgs {
    /**
     * A null key fails in build() or the setter with NullPointerException.
     */
    @NonNull
    private String objectKey;
    private boolean useAssetProxy;
    private boolean useCdnPresignedUrl;
}
