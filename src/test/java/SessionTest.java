/*
 * Tests of the session channel. The exec command "users" lists who is logged on and follows a
 * logout. The shell echoes each typed line and runs it until "exit". An unknown command exits 127
 * with its first word reported on stderr.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.channel.PtyMode;
import org.junit.Test;

public class SessionTest {

  @Test
  public void usersListsWhoIsLoggedOn() throws Exception {
    ClientSession joe = Daemon.login("joe", "secret");
    ClientSession guest = Daemon.login("guest", "x");
    String users = Daemon.exec(joe, "users");
    assertTrue(users, users.startsWith("0|") && users.contains("joe\n") && users.contains("guest\n"));
    guest.close();
    // Gives the server time to handle guest's disconnect before users is run again.
    Thread.sleep(500);
    users = Daemon.exec(joe, "users");
    assertTrue(users, users.contains("joe\n") && !users.contains("guest"));
    joe.close();
  }

  @Test
  public void theShellRunsCommandsUntilExit() throws Exception {
    ClientSession joe = Daemon.login("joe", "secret");
    try (ChannelShell shell = joe.createShellChannel()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      // With ONLCR, each "\n" the session writes arrives as "\r\n", as the expected strings show.
      shell.setPtyModes(Map.of(PtyMode.ONLCR, 1));
      // Lines end in CR, as a terminal sends them; each typed line is echoed after the "> "
      // prompt.
      shell.setIn(new ByteArrayInputStream("users\rnosuch\rexit\r".getBytes()));
      shell.setOut(out);
      shell.setErr(err);
      shell.open().verify(10, TimeUnit.SECONDS);
      shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000);
      assertEquals(Integer.valueOf(0), shell.getExitStatus());
      // Expects joe to be the only user logged on at that moment; the "exit" line is echoed but
      // produces no output.
      assertEquals("> users\r\njoe\r\n> nosuch\r\n> exit\r\n", out.toString());
      assertEquals("nosuch: command not found\r\n", err.toString());
    }
    joe.close();
  }

  @Test
  public void anUnknownCommandExits127() throws Exception {
    ClientSession guest = Daemon.login("guest", "x");
    // Stdout stays empty, and the message names only the first word, "nosuch".
    assertEquals("127||nosuch: command not found\n", Daemon.exec(guest, "nosuch -x"));
    guest.close();
  }
}
