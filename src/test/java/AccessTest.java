/*
 * Tests for public-key login against an authorized_keys file and for port forwarding through the
 * daemon that Daemon starts. Joe may forward local and remote ports and guest neither; cancelling
 * a remote forwarding ends its open tunnels. Each forwarding test points its tunnels at
 * echoServer(), a loopback server that echoes what it gets. ping() then sends one line through a
 * tunnel and reports what comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.junit.Test;

public class AccessTest {

  /**
   * Port 0 asks for any free port; the port actually bound is read back from the address that each
   * start call returns.
   */
  private static final SshdSocketAddress ANY_PORT = new SshdSocketAddress("localhost", 0);

  @Test
  public void onlyKeysInAuthorizedKeysGetIn() throws Exception {
    KeyPair listed = KeyUtils.generateKeyPair("ssh-ed25519", 256);
    // A relative path, so the file lands in the working directory of the test run; the finally
    // block deletes it even when an assertion fails.
    Path authorizedKeys = Path.of("authorized_keys");
    // One OpenSSH-format line holding only the listed public key.
    Files.writeString(authorizedKeys, PublicKeyEntry.toString(listed.getPublic()) + "\n");
    try {
      ClientSession joe = Daemon.connect(Daemon.CLIENT, "joe");
      joe.addPublicKeyIdentity(listed);
      joe.auth().verify(10, TimeUnit.SECONDS);
      joe.close();
      // A second session whose fresh key is not in the file must be refused, which verify()
      // reports as an IOException.
      ClientSession other = Daemon.connect(Daemon.CLIENT, "joe");
      other.addPublicKeyIdentity(KeyUtils.generateKeyPair("ssh-ed25519", 256));
      assertThrows(IOException.class, () -> other.auth().verify(10, TimeUnit.SECONDS));
    } finally {
      Files.delete(authorizedKeys);
    }
  }

  @Test
  public void joeForwardsBothWaysAndGuestNeither() throws Exception {
    SshdSocketAddress echo = echoServer();
    try (ClientSession joe = Daemon.login("joe", "secret"); ClientSession guest = Daemon.login("guest", "x")) {
      // Local forwarding: the client listens on a free port and tunnels each connection through
      // the server to the echo server, so "ping" comes back.
      assertEquals("ping", ping(joe.startLocalPortForwarding(ANY_PORT, echo).getPort()));
      // Remote forwarding: the server listens on a free port on this machine and tunnels back to
      // the client, which connects on to the echo server.
      assertEquals("ping", ping(joe.startRemotePortForwarding(ANY_PORT, echo).getPort()));
      // The client still opens its local listener for guest, but the tunnel is refused, so the
      // connection closes and ping returns null.
      assertNull(ping(guest.startLocalPortForwarding(ANY_PORT, echo).getPort()));
      // The remote request itself is refused, which the client reports by throwing.
      assertThrows(IOException.class, () -> guest.startRemotePortForwarding(ANY_PORT, echo));
    }
  }

  @Test
  public void cancellingARemoteForwardingClosesItsTunnels() throws Exception {
    try (ClientSession joe = Daemon.login("joe", "secret")) {
      SshdSocketAddress remote = joe.startRemotePortForwarding(ANY_PORT, echoServer());
      try (Socket tunnel = new Socket("localhost", remote.getPort())) {
        tunnel.setSoTimeout(10000);
        tunnel.getOutputStream().write('x');
        // One byte makes the round trip, so the tunnel is open before it is cancelled.
        assertEquals('x', tunnel.getInputStream().read());
        joe.stopRemotePortForwarding(remote);
        // After the cancel, the open tunnel must see end of stream (-1) rather than hit the
        // 10-second timeout.
        assertEquals(-1, tunnel.getInputStream().read());
      }
    }
  }

  /** The line that comes back for "ping", or null when the connection is closed. */
  private static String ping(int port) throws IOException {
    try (Socket socket = new Socket("localhost", port)) {
      socket.setSoTimeout(10000);
      socket.getOutputStream().write("ping\n".getBytes());
      // Any IOException, including a refused connection or a read timeout, yields null instead.
      return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    } catch (IOException e) {
      return null;
    }
  }

  /** A server on loopback that echoes what each connection sends. */
  private static SshdSocketAddress echoServer() throws IOException {
    // Port 0 with a backlog of 50, bound to loopback only.
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      try {
        while (true) {
          Socket socket = server.accept();
          // One thread per connection; transferTo copies until the peer shuts its output, then the
          // try closes the socket.
          new Thread(() -> {
            try (socket) {
              socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (IOException e) {
              // the tunnel closed
            }
          }).start();
        }
      } catch (IOException e) {
        // the test run ended
      }
    });
    // A daemon thread, so the accept loop, which never closes the server socket, does not keep the
    // JVM alive.
    accept.setDaemon(true);
    accept.start();
    return new SshdSocketAddress("localhost", server.getLocalPort());
  }
}
