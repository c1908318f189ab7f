/*
 * Shared test helper that starts ExampleSSHD once per test run on a background daemon thread and
 * waits until port 8022 accepts connections. After that, connect() opens client sessions on that
 * port. login() adds a password and authenticates. exec() runs one exec request and packs its exit
 * status and output into a single string.
 */
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;

/** Starts ExampleSSHD once a test run, in target/, and logs in to it over loopback. */
class Daemon {

  /**
   * Shared by most tests; it accepts any server host key and any forwarding request.
   */
  static final SshClient CLIENT = client();
  private static boolean started;

  static SshClient client() {
    SshClient client = SshClient.setUpDefaultClient();
    client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
    client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    client.start();
    return client;
  }

  /**
   * Synchronized, so concurrent first callers start the server only once and all of them see
   * started set.
   */
  static synchronized ClientSession connect(SshClient client, String user) throws Exception {
    if (!started) {
      Thread main = new Thread(() -> {
        try {
          ExampleSSHD.main(new String[0]);
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
      main.setDaemon(true);
      main.start();
      // Probes every 100 ms; after 301 failed probes, about 30 seconds, the last connection error
      // is rethrown.
      for (int i = 0; !started; i++) {
        try (Socket probe = new Socket("localhost", 8022)) {
          started = true;
        } catch (Exception e) {
          if (i == 300) {
            throw e;
          }
          Thread.sleep(100);
        }
      }
    }
    // Only opens the session; callers add an identity and authenticate themselves.
    return client.connect(user, "localhost", 8022).verify(10, TimeUnit.SECONDS).getClientSession();
  }

  static ClientSession login(String user, String password) throws Exception {
    ClientSession session = connect(CLIENT, user);
    session.addPasswordIdentity(password);
    session.auth().verify(10, TimeUnit.SECONDS);
    return session;
  }

  /** "status|stdout|stderr" of an exec request. */
  static String exec(ClientSession session, String command) throws Exception {
    try (ChannelExec channel = session.createExecChannel(command)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      channel.setOut(out);
      channel.setErr(err);
      channel.open().verify(10, TimeUnit.SECONDS);
      // Waits up to 10 seconds for the channel to close so the exit status and output are
      // complete; if it is not closed by then, the status may still be null.
      channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000);
      // For example "127||nosuch: command not found\n" for an unknown command.
      return channel.getExitStatus() + "|" + out + "|" + err;
    }
  }
}
