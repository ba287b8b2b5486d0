/*
 * Lombok-built arguments holding non-null source and destination object prefixes, plus a
 * useAssetProxy flag.
 */
package com.draralio.atlas.storage.args;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
public class CopyDirectoryArgs {
    @NonNull
    private String sourceObjectPrefix;
    @NonNull
    private String destinationObjectPrefix;
    private boolean useAssetProxy;
}
