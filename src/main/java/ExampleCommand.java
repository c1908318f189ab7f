import com.maverick.sshd.platform.ExecutableCommand;

import java.io.IOException;

/**
 * An example custom command, "users": it writes the names of the users that
 * are logged on now, one a line.
 */
public class ExampleCommand
    extends ExecutableCommand {

  public ExampleCommand() {
  }

  public int execute(String command) throws IOException {
    // The cast holds only while the context's provider is an ExampleAuthenticationProvider; any
    // other throws ClassCastException.
    ExampleAuthenticationProvider provider =
        (ExampleAuthenticationProvider) con.getContext().getAuthenticationProvider();
    for (String username : provider.getLoggedOnUsers()) {
      // With nobody logged on nothing is written, and the status is still 0.
      out.write((username + "\n").getBytes());
    }
    out.flush();
    return 0;
  }

}
