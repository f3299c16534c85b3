// Stand-in for the agent SDK's URL resource: a Resource backed by a URL (a file, a jar entry's jar file, or any other URL).
package org.zeroturnaround.javarebel.support;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Resource;

public class URLResource implements Resource {
  private final URL url;

  public URLResource(URL url) {
    this.url = url;
  }

  public long lastModified() {
    if (ResourceUtils.isFileURL(url)) return ResourceUtils.getFile(url).lastModified();
    String s = url.toExternalForm();
    int sep = s.indexOf("!/");
    try {
      if (s.startsWith("jar:") && sep > 0) return new URLResource(new URL(s.substring(4, sep))).lastModified();
      URLConnection c = url.openConnection();
      c.setUseCaches(false);
      return c.getLastModified();
    }
    catch (IOException e) {
      return 0;
    }
  }

  public String toString() {
    return url.toExternalForm();
  }
}
