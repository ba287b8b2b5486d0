package com.draralio.atlas.storage.utility;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import software.amazon.awssdk.services.cloudfront.CloudFrontUtilities;
import software.amazon.awssdk.services.cloudfront.model.CannedSignerRequest;

/**
 * Signs CloudFront URLs with a canned policy, as the key group's public key verifies them.
 */
public class CloudFrontUrlSigner {
  private final String domain;
  private final String keyGroupId;
  private final PrivateKey privateKey;
  private final String assetProxyPrefix;
  private final CloudFrontUtilities cloudFrontUtilities = CloudFrontUtilities.create();

  /**
   * @param privateKeyContent an RSA private key in PKCS#8 PEM form
   * @throws Exception when the key cannot be read
   */
  public CloudFrontUrlSigner(String domain, String keyGroupId, String privateKeyContent, String assetProxyPrefix) throws Exception {
    this.domain = domain;
    this.keyGroupId = keyGroupId;
    this.privateKey = readPrivateKey(privateKeyContent);
    this.assetProxyPrefix = assetProxyPrefix;
  }

  private static PrivateKey readPrivateKey(String pem) throws Exception {
    String base64 = pem
      .replace("-----BEGIN PRIVATE KEY-----", "")
      .replace("-----END PRIVATE KEY-----", "")
      .replaceAll("\\s", "");
    byte[] der = Base64.getDecoder().decode(base64);
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
  }

  /**
   * The unsigned URL: domain + "/" + the key (behind assetProxyPrefix where set), with
   * response-content-type and response-content-encoding where given. Null when domain or key is
   * blank.
   */
  public String generateURLToSign(String objectKey, String contentType, String contentEncoding) {
    if (domain == null || domain.isBlank() || objectKey == null || objectKey.isBlank()) {
      return null;
    }
    String url = domain + "/" + PathUtilityService.appendPrefix(objectKey, assetProxyPrefix);
    List<String> queryParams = new ArrayList<>();
    if (contentType != null) {
      queryParams.add("response-content-type=" + URLEncoder.encode(contentType, StandardCharsets.UTF_8));
    }
    if (contentEncoding != null) {
      queryParams.add("response-content-encoding=" + URLEncoder.encode(contentEncoding, StandardCharsets.UTF_8));
    }
    return queryParams.isEmpty() ? url : url + "?" + String.join("&", queryParams);
  }

  /**
   * Signs the URL so that it expires expiryMinutes from now.
   */
  public URL generatePresignedUrl(String url, Integer expiryMinutes) throws Exception {
    CannedSignerRequest request = CannedSignerRequest.builder()
      .resourceUrl(url)
      .privateKey(privateKey)
      .keyPairId(keyGroupId)
      .expirationDate(Instant.now().plus(Duration.ofMinutes(expiryMinutes)))
      .build();
    return new URI(cloudFrontUtilities.getSignedUrlWithCannedPolicy(request).url()).toURL();
  }
}
