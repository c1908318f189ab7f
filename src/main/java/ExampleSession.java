import com.maverick.sshd.SessionChannel;

import java.io.IOException;

/**
 * This simple session answers the shell, and the exec of any command that is
 * not registered with the context. The shell runs each line it reads as a
 * command until "exit"; a command that is not known is reported as not found.
 */
public class ExampleSession
    extends SessionChannel {

  public ExampleSession() {
  }

  protected int startShell() throws IOException {
    while (true) {
      out.write("> ".getBytes());
      out.flush();
      String line = readLine();
      // Null means the input ended; "exit" with spaces around it also ends the shell, with status
      // 0 either way.
      if (line == null || line.trim().equals("exit")) {
        return 0;
      }
      if (line.trim().length() > 0) {
        // Goes through SessionChannel.execute, so registered commands such as "users" run here
        // too.
        execute(line);
      }
    }
  }

  protected int executeCommand(String command) throws IOException {
    // Only the first word is reported, so "nosuch -x" gives "nosuch: command not found"; 127 is
    // the usual shell status for a command not found.
    err.write((command.trim().split("\\s+")[0] + ": command not found\n").getBytes());
    err.flush();
    return 127;
  }

  /*
   * Read a line ending in CR or LF. With a terminal the client does not echo,
   * so echo what is typed, and rub out a character on backspace.
   */
  private String readLine() throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = in.read()) != -1) {
      // A CR LF pair ends this line at CR and gives an empty line on the next call, which the
      // shell skips as blank.
      if (c == '\r' || c == '\n') {
        if (pty) {
          out.write('\n');
          out.flush();
        }
        return line.toString();
      }
      // 127 is DEL, which many terminals send for backspace.
      if (c == 127 || c == '\b') {
        if (line.length() > 0) {
          line.setLength(line.length() - 1);
          if (pty) {
            // Back one column, blank it, then back again so the cursor stays where the character
            // was.
            out.write("\b \b".getBytes());
          }
        }
      }
      else {
        // Each byte becomes one char, so a multi-byte character arrives as several.
        line.append((char) c);
        if (pty) {
          out.write(c);
        }
      }
      out.flush();
    }
    return null;
  }

}
