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
public class DeleteObjectArgs {
    /**
     * build() and the setter throw NullPointerException when given null.
     */
    @NonNull
    private String objectKey;
    private boolean useAssetProxy;
    private boolean useCdnPresignedUrl;
}
