/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd.platform;

import com.maverick.sshd.Connection;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

/**
 * A command run on a MINA session channel, on a thread of its own, with the channel's streams;
 * what execute returns goes back to the client as the exit status.
 */
public abstract class ExecutableCommand implements Command, Runnable {

  protected Connection con;
  protected InputStream in;
  protected OutputStream out;
  protected OutputStream err;
  /** Whether the client asked for a terminal: it then leaves echo and line editing to the server. */
  protected boolean pty;
  private String command;
  private ExitCallback exitCallback;

  /** Runs the command line and returns its exit status. */
  public abstract int execute(String command) throws IOException;

  /** A new instance of a registered class, to run the command line. */
  public static ExecutableCommand create(Class<?> type, String command) throws IOException {
    try {
      ExecutableCommand instance = (ExecutableCommand) type.getDeclaredConstructor().newInstance();
      instance.command = command;
      return instance;
    } catch (ReflectiveOperationException e) {
      throw new IOException("Cannot create " + type, e);
    }
  }

  /** Runs another command on this one's connection and streams, and returns its exit status. */
  protected int execute(ExecutableCommand other, String command) throws IOException {
    other.con = con;
    other.in = in;
    other.out = out;
    other.err = err;
    other.pty = pty;
    return other.execute(command);
  }

  /** The connection's file system for the protocol, made by the context's factory and initialised. */
  protected FileSystem openFileSystem(String protocolInUse) throws IOException {
    try {
      FileSystem fs = con.getContext().getFileSystemFactory().createInstance(con, protocolInUse);
      fs.init(con, protocolInUse);
      return fs;
    } catch (PermissionDeniedException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public void setInputStream(InputStream in) {
    this.in = in;
  }

  public void setOutputStream(OutputStream out) {
    this.out = out;
  }

  public void setErrorStream(OutputStream err) {
    this.err = err;
  }

  public void setExitCallback(ExitCallback exitCallback) {
    this.exitCallback = exitCallback;
  }

  public void start(ChannelSession channel, Environment env) {
    con = Connection.of(channel.getSession());
    env.getEnv().putIfAbsent(Environment.ENV_TERM, con.getContext().getDefaultTerminal());
    Map<PtyMode, Integer> modes = env.getPtyModes();
    pty = !modes.isEmpty();
    if (modes.getOrDefault(PtyMode.ONLCR, 0) != 0) {
      out = newlineToCrLf(out);
      err = newlineToCrLf(err);
    }
    new Thread(this, "command " + command).start();
  }

  /** The terminal's ONLCR output mode: a newline goes out as CR LF. */
  private static OutputStream newlineToCrLf(OutputStream stream) {
    return new FilterOutputStream(stream) {
      public void write(int b) throws IOException {
        if (b == '\n') {
          super.write('\r');
        }
        super.write(b);
      }
    };
  }

  public void run() {
    int status = 1;
    try {
      status = execute(command);
    } catch (Exception e) {
      try {
        err.write((e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
      } catch (IOException ignored) {
        // the channel is gone
      }
    } finally {
      try {
        out.flush();
        err.flush();
      } catch (IOException ignored) {
        // the channel is gone
      }
      exitCallback.onExit(status);
    }
  }

  public void destroy(ChannelSession channel) {
  }
}
