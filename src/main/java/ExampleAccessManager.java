import com.maverick.sshd.Connection;
import com.maverick.sshd.platform.AccessManager;

/**
 * This simple access manager lets every user but guest forward ports, local
 * and remote alike; it is an example you are expected to change to the
 * policy of your server.
 */
public class ExampleAccessManager
    implements AccessManager {

  public ExampleAccessManager() {
  }

  /*
   * Anyone can log in as guest with any password, so guest may not forward
   */
  public boolean canForward(Connection con, String host, int port, boolean remote) {
    // Host, port and direction are ignored: only the exact, case-sensitive name guest is refused.
    return !con.getUsername().equals("guest");
  }

}
