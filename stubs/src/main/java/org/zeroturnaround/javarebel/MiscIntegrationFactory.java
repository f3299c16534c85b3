// Stand-in for the agent SDK's misc integration: remembers which URL a resource bundle was loaded from.
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

public class MiscIntegrationFactory {
  private static final MiscIntegrationFactory INSTANCE = new MiscIntegrationFactory();
  private final Map<ResourceBundle, URL> bundleUrls = Collections.synchronizedMap(new WeakHashMap<ResourceBundle, URL>());

  public static MiscIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void attachUrl(ResourceBundle bundle, URL url, EncodingAwareResourceBundleContentProvider provider) {
    bundleUrls.put(bundle, url);
  }
}
