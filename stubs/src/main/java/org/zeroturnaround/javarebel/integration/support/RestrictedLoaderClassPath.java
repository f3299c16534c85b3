// Stand-in for the agent SDK's restricted loader class path: a Javassist class path that reads
// class files only through the given loader (ClassLoader.getResource, so with its parents), held weakly.
package org.zeroturnaround.javarebel.integration.support;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import javassist.ClassPath;
import javassist.NotFoundException;

public class RestrictedLoaderClassPath implements ClassPath {
  private final WeakReference<ClassLoader> loader;

  public RestrictedLoaderClassPath(ClassLoader cl) {
    this.loader = new WeakReference<ClassLoader>(cl);
  }

  public URL find(String classname) {
    ClassLoader cl = loader.get();
    return cl == null ? null : cl.getResource(classname.replace('.', '/') + ".class");
  }

  public InputStream openClassfile(String classname) throws NotFoundException {
    URL url = find(classname);
    if (url == null) return null;
    try {
      URLConnection c = url.openConnection();
      c.setUseCaches(false);
      return c.getInputStream();
    }
    catch (IOException e) {
      throw new NotFoundException(classname, e);
    }
  }
}
