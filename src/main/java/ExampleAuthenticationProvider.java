import com.maverick.sshd.Connection;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.PasswordChangeException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This simple implementation of an authentication provider simply checks
 * hard coded passwords, this should be modified to provide a useful
 * system for the server
 */
public class ExampleAuthenticationProvider
    implements AuthenticationProvider {
  //In a real server this would be read from somewhere else to allow password
  //changes the simple in memory passwords here will allow us to test that.
  private String joesPassword = "secret";
  private String janesPassword = "changeme";
  private Map<String,Connection> logons = new HashMap<String,Connection>();

  public ExampleAuthenticationProvider() {
  }

  /*
   * This is a sample authentication module you are expected to change this to
   * interact with your password system
   */
  public boolean verifyPassword(Connection con, String username, String password,
                                SocketAddress ipAddress) throws
      PasswordChangeException {
    // The password is checked first, so the change demand below only fires for credentials that
    // already match.
    boolean ok = checkPassword(username, password);

    //If we have a password that indicates the user must change their
    //password the throw this exception now. In a real server this
    //could be a grace login policy whatever.
    if (ok && password.equals("changeme")) {
      // Any user whose matching password is "changeme" is forced through a change. That includes
      // jane at startup, guest typing it, and anyone who later sets that value.
      throw new PasswordChangeException();
    }

    return ok;
  }

  /**
   * Unknown usernames fall through to false. "guest" matches whatever password is given.
   */
  protected boolean checkPassword(String username, String password) {
    boolean ok = false;
    if (username.equals("guest")) {
      ok = true;
    }
    else if (username.equals("joe")) {
      ok = password.equals(joesPassword);
    }
    else if (username.equals("jane")) {
      ok = password.equals(janesPassword);
    }

    return ok;
  }

  /*
   * This gets the groupname for this user, in a real server these would
   * interact with the password subsystem of the server, the one below returns
   * "users" as a placeholder
   */
  public String getGroup(Connection con) {
    return "users";
  }

  /*
   * this should attempt to change the password via the password database, if
   * changing the password is not supported simply return false
   */
  public boolean changePassword(Connection con, String username,
                                String oldpassword, String newpassword) {
    // The old password must match first. Only joe and jane have stored passwords, so guest and
    // unknown users get false even when the check passes.
    if (checkPassword(username, oldpassword)) {
      if (username.equals("joe")) {
        joesPassword = newpassword;
      }
      else if (username.equals("guest")) {
        return false;
      }
      else if (username.equals("jane")) {
        janesPassword = newpassword;
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
    return true;
  }

  public void startSession(Connection con) {
    // Keyed by session id, so starting a session with an id already present replaces the earlier
    // entry.
    logons.put(con.getSessionId(), con);
  }

  public void endSession(Connection con) {
    logons.remove(con.getSessionId());
  }

  /**
   * Get the remote address for the logged on session with the specified identifier.
   *
   * @param sessionIdentifier String
   * @return InetAddress
   */
  public InetAddress getRemoteAddress(String sessionIdentifier) {
    // Throws NullPointerException if no session is registered under this id, for example after
    // endSession has run for it.
    return ( (InetSocketAddress) logons.get(sessionIdentifier).
            getRemoteSocketAddress()).getAddress();
  }

  /**
   * Get an array of all the usernames that are currently logged on.
   *
   * @return String[]
   */
  public String[] getLoggedOnUsers() {
    // One entry per session, so a user logged on twice is listed twice. The order follows the
    // HashMap and is unspecified.
    List<String> l = new ArrayList<String>();
    for (Connection con : logons.values()) {
      l.add(con.getUsername());
    }
    return l.toArray(new String[0]);
  }

}
