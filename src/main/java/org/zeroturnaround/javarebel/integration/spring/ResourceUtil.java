package org.zeroturnaround.javarebel.integration.spring;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.ResourceUtils;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Utility class for working with resources.
 *
 */
public class ResourceUtil {

  /**
   * Evaluated once, when the class is initialized, so every call takes the same branch.
   */
  private static final boolean LAST_MODIFIED_FOUND = isLastModifiedFound();

  public ResourceUtil() {
  }

  /**
   * This implementation checks the timestamp of the underlying File,
   * if available.
   * @see #getFileForLastModifiedCheck(Resource)
   */
  public static long lastModified(Resource resource) throws IOException {

    if (LAST_MODIFIED_FOUND) {
      return resource.lastModified();
    }
    else {
      //We do not have Spring version that implements lastModified so we use File
      long lastModified = getFileForLastModifiedCheck(resource).lastModified();
      // File.lastModified returns 0 for a missing or unreadable file, so 0 is reported as not
      // found rather than used as a timestamp.
      if (lastModified == 0) {
        throw new FileNotFoundException(resource.getDescription() +
            " cannot be resolved in the file system for resolving its last-modified" +
            " timestamp");
      }
      return lastModified;
    }
  }

  /**
   * Determine the File to use for timestamp checking.
   * <p>Class path and URL resources pointing into a jar resolve to the jar file;
   * other resources delegate to {@link Resource#getFile()}.
   * @return the File to use for timestamp checking
   * @throws FileNotFoundException if the resource cannot be resolved as
   * a file in the file system
   */
  private static File getFileForLastModifiedCheck(Resource resource) throws IOException {
    if (resource instanceof ClassPathResource) {
      return getFileForLastModifiedCheck((ClassPathResource)resource);
    }
    else if (resource instanceof UrlResource) {
      return getFileForLastModifiedCheck((UrlResource)resource);
    }
    else {
      return resource.getFile();
    }
  }

  private static File getFileForLastModifiedCheck(ClassPathResource resource) throws IOException {
    URL url = resource.getURL();
    // An entry inside a jar has no File of its own, so the jar file's timestamp is used.
    if (ResourceUtils.isJarURL(url)) {
      URL actualUrl = ResourceUtils.extractJarFileURL(url);
      return ResourceUtils.getFile(actualUrl);
    }
    else {
      return ResourceUtils.getFile(url, resource.getDescription());
    }
  }

  private static File getFileForLastModifiedCheck(UrlResource resource) throws IOException {
    URL url = resource.getURL();
    if (ResourceUtils.isJarURL(url)) {
      URL actualUrl = ResourceUtils.extractJarFileURL(url);
      return ResourceUtils.getFile(actualUrl);
    }
    else {
      return resource.getFile();
    }
  }

  /**
   * Older Spring versions do not have lastModified in Resource.
   * This method checks once if the version supports it or not.
   */
  private static boolean isLastModifiedFound() {
    boolean result = false;
    try {
      Resource.class.getDeclaredMethod("lastModified");
      result = true;
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {
    }

    LoggerFactory.getInstance().log("JRebel-Spring: Resource.lastModified() found: " + result);
    return result;
  }

}
