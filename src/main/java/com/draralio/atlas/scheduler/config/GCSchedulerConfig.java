/*
 * Holds the fields of a Google service account key and converts them into Credentials.
 * getCredentials serializes the fields to JSON through getAuthJson, then has GoogleCredentials
 * parse that JSON from an in-memory stream, so each call builds a new Credentials object. Both
 * steps wrap checked failures in RuntimeException.
 */
package com.draralio.atlas.scheduler.config;

import com.fasterxml.jackson.core.JsonProcessingException;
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

@Data
@Configuration
public class GCSchedulerConfig {

  private String type;
  private String projectId;
  /**
   * Not part of the key JSON: it is stored with the credential fields but never written by
   * getAuthJson.
   */
  private String location;
  private String privateKeyId;
  /**
   * Excluded from the Lombok-generated toString, so the key text is not printed with the rest of
   * the config.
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

  private String getAuthJson() {
    try {
      // Keys use the snake_case names of the service account key format, not the Java field names.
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
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Error generating GCS Auth JSON", e);
    }
  }

  public Credentials getCredentials() {
    String authJson = this.getAuthJson();
    try (InputStream credentialsStream = new ByteArrayInputStream(authJson.getBytes(StandardCharsets.UTF_8))) {
      return GoogleCredentials.fromStream(credentialsStream);
    } catch (IOException e) {
      throw new RuntimeException("Error setting GCP credentials", e);
    }
  }
}
