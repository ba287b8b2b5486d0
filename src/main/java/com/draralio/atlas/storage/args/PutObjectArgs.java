/*
 * Holds the inputs for uploading one object; only objectKey is null-checked at build time, while
 * file and inputStream may be left unset.
 */
package com.draralio.atlas.storage.args;

import java.io.File;
import java.io.InputStream;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
public class PutObjectArgs {
    @NonNull
    private String objectKey;
    private File file;
    private InputStream inputStream;
    private long contentLength;
    private boolean useAssetProxy;
    private boolean useCdnPresignedUrl;
}
