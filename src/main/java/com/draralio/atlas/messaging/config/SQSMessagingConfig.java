package com.draralio.atlas.messaging.config;

import lombok.Data;
import lombok.ToString;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
public class SQSMessagingConfig {

	private boolean enableListener;
	private String region;
	private String endpoint;
	private String accessKey;
	@ToString.Exclude
	private String secretKey;
	private String queueUrl;
	private String identifier;
	private Integer concurrencyLevel;
	private Integer messageVisibilityTimeoutInSeconds = 30;
	private Integer maximumCachedMessageGroups;
	private Integer maximumMessagesInMessageGroup;
}
