// Stand-in for the agent SDK's wrapped servlet context (a type only; this host wraps none).
package org.zeroturnaround.javarebel;

public interface RebelServletContext {
}
