/*
 * Builds Google Cloud credentials from separate service-account fields held on this Spring
 * configuration bean. getCredentials calls getAuthJson, which puts the credential fields into a
 * map under the snake_case key names of a service-account key file and serializes it with Jackson.
 * The JSON is then streamed into GoogleCredentials.fromStream. bucketName and pathPrefix sit
 * alongside but are not part of the JSON.
 */
package com.draralio.atlas.storage.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.ToString;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class GCSStorageConfig {

    private String type;

    private String projectId;

    private String privateKeyId;

    /**
     * Excluded from the Lombok-generated toString so the key text stays out of string output.
     */
    @ToString.Exclude
    private String privateKey;

    private String clientEmail;

    private String clientId;

    private String authUri;

    private String tokenUri;

    private String authProviderX509CertUrl;

    private String clientX509CertUrl;

    private String universeDomain;

    private String bucketName;

    private String pathPrefix;

    /**
     * Null fields are written as JSON nulls rather than left out, and any serialization failure
     * surfaces as a RuntimeException.
     */
    private String getAuthJson() {
        try {
            Map<String, Object> authJsonMap = new HashMap<>();
            authJsonMap.put("type", type);
            authJsonMap.put("project_id", projectId);
            authJsonMap.put("private_key_id", privateKeyId);
            authJsonMap.put("private_key", privateKey);
            authJsonMap.put("client_email", clientEmail);
            authJsonMap.put("client_id", clientId);
            authJsonMap.put("auth_uri", authUri);
            authJsonMap.put("token_uri", tokenUri);
            authJsonMap.put("auth_provider_x509_cert_url", authProviderX509CertUrl);
            authJsonMap.put("client_x509_cert_url", clientX509CertUrl);
            authJsonMap.put("universe_domain", universeDomain);


            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsString(authJsonMap);
        } catch (Exception e) {
            throw new RuntimeException("Error generating GCS Auth JSON", e);
        }
    }

    public Credentials getCredentials(){
        String authJson = getAuthJson();
        // The try-with-resources closes the in-memory stream; JSON that fromStream cannot read
        // makes it throw IOException, which is rethrown unchecked.
        try(InputStream credentialsStream = new ByteArrayInputStream(authJson.getBytes(StandardCharsets.UTF_8));) {
            return GoogleCredentials.fromStream(credentialsStream);
        } catch (IOException e) {
            throw new RuntimeException("Error setting GCP credentials", e);
        }
    }
}
