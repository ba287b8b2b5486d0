package com.draralio.atlas.storage.utility;

import com.draralio.atlas.asset_proxy.config.AssetProxyConfiguration;
import com.draralio.atlas.storage.args.PreSignedURLArgs;

import java.net.URI;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssetProxyService {
  private static final Logger log = LogManager.getLogger(AssetProxyService.class);

  /**
   * Replaces the URL's host with the asset proxy host and puts the asset proxy prefix in front of
   * its path, where each is configured and the caller set useAssetProxy. The prefix is
   * cloudfrontStoragePrefix when a CloudFront signer is given, storagePrefix otherwise. A null URL
   * gives null; a failed rewrite gives the original URL.
   */
  public static URL replaceAssetProxy(URL originalUrl, PreSignedURLArgs args,
                                      AssetProxyConfiguration assetProxyConfiguration,
                                      CloudFrontUrlSigner cloudFrontUrlSigner) {
    try {
      if (originalUrl == null) {
        return null;
      }
      if (!args.isUseAssetProxy()) {
        log.debug("Use Asset Proxy Flag Is Not Set. Skipping Asset Proxy Logic");
        return originalUrl;
      }
      String host = assetProxyConfiguration.getHost();
      String prefix = cloudFrontUrlSigner != null
        ? assetProxyConfiguration.getCloudfrontStoragePrefix()
        : assetProxyConfiguration.getStoragePrefix();
      if (host == null && prefix == null) {
        return originalUrl;
      }
      String urlString = originalUrl.toString();
      if (host != null) {
        String protocol = originalUrl.getProtocol();
        urlString = urlString.replaceFirst(protocol + "://[^/]+", protocol + "://" + host);
      }
      if (prefix != null) {
        String path = originalUrl.getPath();
        urlString = urlString.replace(path, prefix + path);
      }
      return new URI(urlString).toURL();
    } catch (Exception e) {
      log.error("Failed to transform URL: {}", e.getMessage(), e);
      return originalUrl;
    }
  }
}
