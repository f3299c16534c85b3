// Stand-in for the agent SDK's bundle content provider: the encoding a bundle is read with (null = default).
package org.zeroturnaround.javarebel;

public class EncodingAwareResourceBundleContentProvider {
  private final String encoding;

  public EncodingAwareResourceBundleContentProvider(String encoding) {
    this.encoding = encoding;
  }
}
