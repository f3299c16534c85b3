// Stand-in for the agent SDK's logger: echo always prints; warnings and errors always print, with
// stack traces; info, debug/log and trace print only when the system property rebel.log turns them
// on ("info"; "debug" = info, debug and log; "trace" or "true" = everything).
package org.zeroturnaround.javarebel;

import java.io.PrintStream;

public class Logger {
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  /** A logger whose lines carry the given prefix after this logger's own. */
  public Logger productPrefix(String p) {
    return new Logger(prefix == null ? p : prefix + "/" + p);
  }

  public Logger prefix(String p) {
    return productPrefix(p);
  }

  /** 0 = off, 1 = info, 2 = debug, 3 = trace. */
  private static int level() {
    String v = System.getProperty("rebel.log");
    if (v == null) return 0;
    switch (v.trim().toLowerCase()) {
      case "info": return 1;
      case "debug": return 2;
      case "trace": case "true": return 3;
      default: return 0;
    }
  }

  public boolean isEnabled() { return level() >= 1; }

  public boolean isTraceEnabled() { return level() >= 3; }

  public void echo(String msg) { print(System.out, null, msg, null); }

  public void log(String msg) { if (level() >= 2) print(System.out, "DEBUG", msg, null); }

  public void trace(String msg) { if (level() >= 3) print(System.out, "TRACE", msg, null); }

  public void trace(String fmt, Object arg) { if (level() >= 3) print(System.out, "TRACE", fmt, new Object[] {arg}); }

  public void trace(String fmt, Object[] args) { if (level() >= 3) print(System.out, "TRACE", fmt, args); }

  public void debug(String msg) { if (level() >= 2) print(System.out, "DEBUG", msg, null); }

  public void debug(String msg, Throwable t) { if (level() >= 2) print(System.out, "DEBUG", msg, new Object[] {t}); }

  // The Throwable overload comes before (String, Object): Javassist takes the first of equally
  // inexact matches. (String, Object) also treats a Throwable argument as an exception.
  public void info(String msg, Throwable t) { if (level() >= 1) print(System.out, "INFO", msg, new Object[] {t}); }

  public void info(String msg) { if (level() >= 1) print(System.out, "INFO", msg, null); }

  public void info(String fmt, Object arg) { if (level() >= 1) print(System.out, "INFO", fmt, new Object[] {arg}); }

  public void info(String fmt, Object arg1, Object arg2) { if (level() >= 1) print(System.out, "INFO", fmt, new Object[] {arg1, arg2}); }

  public void info(String fmt, Object[] args) { if (level() >= 1) print(System.out, "INFO", fmt, args); }

  public void warn(String msg, Throwable t) { print(System.err, "WARN", msg, new Object[] {t}); }

  public void warn(String msg) { print(System.err, "WARN", msg, null); }

  public void error(Throwable t) { print(System.err, "ERROR", String.valueOf(t), new Object[] {t}); }

  public void error(String msg, Throwable t) { print(System.err, "ERROR", msg, new Object[] {t}); }

  public void error(String msg) { print(System.err, "ERROR", msg, null); }

  public void errorEcho(Throwable t) { error(t); }

  public void errorEcho(String msg) { error(msg); }

  public void errorTrace(Throwable t) { if (level() >= 3) print(System.out, "TRACE", String.valueOf(t), new Object[] {t}); }

  public StopWatch createStopWatch(String name) { return new StopWatch(this, name); }

  /** Fills each {} with the next argument; a Throwable as the last argument also prints its stack trace. */
  private void print(PrintStream out, String tag, String fmt, Object[] args) {
    StringBuilder sb = new StringBuilder(String.format("[agent %1$tH:%1$tM:%1$tS.%1$tL] ", System.currentTimeMillis()));
    if (tag != null) sb.append(tag).append(' ');
    if (prefix != null) sb.append('[').append(prefix).append("] ");
    String s = String.valueOf(fmt);
    int from = 0;
    for (int i = 0, at; args != null && i < args.length && (at = s.indexOf("{}", from)) >= 0; i++) {
      sb.append(s, from, at).append(args[i]);
      from = at + 2;
    }
    sb.append(s.substring(from));
    Object last = args == null || args.length == 0 ? null : args[args.length - 1];
    synchronized (Logger.class) {
      out.println(sb);
      if (last instanceof Throwable) ((Throwable) last).printStackTrace(out);
    }
  }
}
