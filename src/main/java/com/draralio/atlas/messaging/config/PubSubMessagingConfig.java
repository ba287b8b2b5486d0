/*
 * Holds one provider's Pub/Sub settings. These are listener tuning values plus the fields of a
 * Google service-account key. getCredentials rebuilds that key as JSON through getAuthJson and
 * loads it with GoogleCredentials. Each call repeats the serialization and parsing, because
 * nothing is cached.
 */
package com.draralio.atlas.messaging.config;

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
public class PubSubMessagingConfig {

	private boolean enableListener;
	private String projectId;
	private String topicId;
	private String subscriptionId;
	private Integer concurrencyLevel;
	/**
	 * These defaults apply when the property is not bound: a 30-second visibility timeout and one
	 * parallel pull.
	 */
	private Integer messageVisibilityTimeoutInSeconds = 30;
	private Integer parallelPullCount = 1;

	private String type;
	private String privateKeyId;
	/**
	 * Kept out of the Lombok-generated toString so that logging this object does not print the
	 * key.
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
			Map<String, Object> authJsonMap = new HashMap<>();

			// Keys use the snake_case names of a service-account key file. Unset fields are
			// written as JSON null, because ObjectMapper includes null map values by default.
			authJsonMap.put("type", type);
			authJsonMap.put("project_id", projectId);
			authJsonMap.put("auth_provider_x509_cert_url", authProviderX509CertUrl);
			authJsonMap.put("client_email", clientEmail);
			authJsonMap.put("client_id", clientId);
			authJsonMap.put("client_x509_cert_url", clientX509CertUrl);
			authJsonMap.put("universe_domain", universeDomain);
			authJsonMap.put("auth_uri", authUri);
			authJsonMap.put("token_uri", tokenUri);
			authJsonMap.put("private_key_id", privateKeyId);
			authJsonMap.put("private_key", privateKey);

			ObjectMapper objectMapper = new ObjectMapper();

			return objectMapper.writeValueAsString(authJsonMap);
		} catch (Exception e) {
			// Wraps Jackson's checked exception so that callers see an unchecked failure.
			throw new RuntimeException("Error generating PubSub Auth JSON", e);
		}
	}

	public Credentials getCredentials(){
		String authJson =  getAuthJson();
		// GoogleCredentials.fromStream picks the credential kind from the "type" field. Missing or
		// unsupported content raises IOException, which is rethrown unchecked, and
		// try-with-resources closes the stream either way.
		try (InputStream credentialsStream = new ByteArrayInputStream(authJson.getBytes(StandardCharsets.UTF_8))){
			return GoogleCredentials.fromStream(credentialsStream);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
