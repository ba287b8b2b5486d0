/*
 * Carries the inputs for generating a pre-signed storage URL through a Lombok builder. It also
 * maps the access level to the HTTP verb the URL is signed for, as either a Spring or a Google
 * Cloud Storage HttpMethod.
 */
package com.draralio.atlas.storage.args;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;

@Data
@Builder
public class PreSignedURLArgs {
    @NonNull
    private StorageAccessLevel storageAccessLevel;
    @NonNull
    private String objectKey;
    @NonNull
    private Integer expiryTimeInMinutes;
    private String contentType;
    private String contentEncoding;
    private boolean generateIfExists;
    private MultiValueMap<String, String> queryParams;
    private String baseUrl;
    private boolean useAssetProxy;
    private boolean useCdnPresignedUrl;
    private boolean resetCache;

    /**
     * Static, so callers can map a level without building args; READ falls through to GET.
     */
    public static HttpMethod getHttpMethod(StorageAccessLevel storageAccessLevel){
        switch (storageAccessLevel){
            case WRITE:
                return HttpMethod.PUT;
            case FULL_ACCESS:
                return HttpMethod.POST;
            case DELETE:
                return HttpMethod.DELETE;
            default:
                return HttpMethod.GET;
        }
    }

    /**
     * Same mapping as getHttpMethod, applied to this instance's level but returning the GCS enum.
     */
    public com.google.cloud.storage.HttpMethod getGCSHttpMethod() {
        switch (storageAccessLevel) {
            case WRITE:
                return com.google.cloud.storage.HttpMethod.PUT;
            case FULL_ACCESS:
                return com.google.cloud.storage.HttpMethod.POST;
            case DELETE:
                return com.google.cloud.storage.HttpMethod.DELETE;
            default:
                return com.google.cloud.storage.HttpMethod.GET;
        }
    }
}
