// Stand-in for the agent SDK's resource helper: a URL as a Resource.
package org.zeroturnaround.javarebel.integration.util;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.URLResource;

public class ResourceUtil {
  /** Null for a null URL. */
  public static Resource asResource(URL url) {
    return url == null ? null : new URLResource(url);
  }
}
