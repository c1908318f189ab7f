/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.sshd;

import com.maverick.sshd.platform.ExecutableCommand;

import java.io.IOException;

/**
 * The "session" channel's shell and exec requests: an exec whose first word names a registered
 * command runs that command, any other exec runs executeCommand, and the shell runs startShell.
 */
public abstract class SessionChannel extends ExecutableCommand {

  /** Runs the shell and returns its exit status. */
  protected abstract int startShell() throws IOException;

  /** Runs a command line that no registered command takes and returns its exit status. */
  protected abstract int executeCommand(String command) throws IOException;

  /** Runs the command line, or the shell when it is null. */
  public int execute(String command) throws IOException {
    if (command == null) {
      return startShell();
    }
    Class<?> type = con.getContext().supportedCommands().get(command.trim().split("\\s+")[0]);
    return type == null ? executeCommand(command) : execute(create(type, command), command);
  }
}
