/*
 * Lombok-built arguments holding non-null source and destination object keys, plus a useAssetProxy
 * flag.
 */
package com.draralio.atlas.storage.args;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
public class CopyObjectArgs {
    @NonNull
    private String sourceObjectKey;
    @NonNull
    private String destinationObjectKey;
    private boolean useAssetProxy;
}
